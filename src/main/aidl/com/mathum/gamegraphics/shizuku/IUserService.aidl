package com.mathum.gamegraphics.shizuku;

// The user service that Shizuku runs with shell or root rights. Failures come back as a
// ServiceSpecificException whose code is the errno (2 absent, 13 access denied, 5 other I/O).
interface IUserService {
    // Shizuku's own transaction for removing the service.
    void destroy() = 16777114;
    byte[] readFile(String path) = 1;
    int writeFile(String path, in byte[] bytes) = 2;
    // The command's exit code.
    int runCommand(in List<String> command) = 3;
    // Writes UserCustom.ini and EnjoyCJZC.ini, keeping what they held before for restoreConfigs.
    int writeConfigs(in byte[] base, in byte[] packed) = 4;
    int restoreConfigs() = 5;
}
