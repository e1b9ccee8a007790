package com.mathum.gamegraphics.shizuku

import app.core.Outcome

object ShizukuCommands {
    /** Puts back what UserCustom.ini and EnjoyCJZC.ini held before the last non-root write. */
    val restoreGraphics: (IUserService) -> Int = { it.restoreConfigs() }

    /** Removes EnjoyCJZC.ini, for an apply that found none. Blocks. */
    fun clearPersistentCapabilitiesConfig(client: ShizukuClient): Outcome =
        client.runCommand(listOf("rm", "-f", UserService.CAPABILITIES))
}
