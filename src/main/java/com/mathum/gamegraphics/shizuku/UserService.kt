/*
 * Does file reads and writes and runs commands for the app, turning file errors into
 * ServiceSpecificException codes that the caller receives. writeConfigs first snapshots
 * UserCustom.ini and EnjoyCJZC.ini. restoreConfigs puts that snapshot back and deletes a file that
 * had been absent.
 */
package com.mathum.gamegraphics.shizuku

import android.os.ServiceSpecificException
import java.io.IOException
import java.nio.file.AccessDeniedException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Paths
import kotlin.system.exitProcess

/** The user service that Shizuku runs with shell or root rights. */
class UserService : IUserService.Stub() {
    // What the two files held before the last writeConfigs; null where a file was absent.
    private var saved = emptyList<Pair<String, ByteArray?>>()

    override fun destroy() = exitProcess(0)

    override fun readFile(path: String): ByteArray = io { Files.readAllBytes(Paths.get(path)) }

    override fun writeFile(path: String, bytes: ByteArray): Int = io {
        Files.write(Paths.get(path), bytes)
        0
    }

    /**
     * Waits for the process and returns its exit code. A process that cannot start throws
     * IOException, which io turns into code 5.
     */
    override fun runCommand(command: List<String>): Int = io { ProcessBuilder(command).start().waitFor() }

    override fun writeConfigs(base: ByteArray, packed: ByteArray): Int {
        // Each call replaces the previous snapshot, so restoreConfigs undoes only the latest
        // writeConfigs. A failed read here throws before either file is written.
        saved = listOf(USER_CUSTOM, CAPABILITIES).map { path ->
            path to io { Paths.get(path).takeIf { Files.exists(it) }?.let { Files.readAllBytes(it) } }
        }
        // The code from this first write is not checked; a failure throws instead, so
        // EnjoyCJZC.ini is left unwritten and the snapshot remains for restore.
        writeFile(USER_CUSTOM, base)
        return writeFile(CAPABILITIES, packed)
    }

    override fun restoreConfigs(): Int = io {
        for ((path, bytes) in saved) {
            if (bytes == null) Files.deleteIfExists(Paths.get(path)) else Files.write(Paths.get(path), bytes)
        }
        0
    }

    // File errors cross the binder as their errno: 2 absent, 13 access denied, 5 any other.
    private fun <T> io(block: () -> T): T = try {
        block()
    } catch (error: NoSuchFileException) {
        throw ServiceSpecificException(2, "文件不存在：${error.file}")
    } catch (error: AccessDeniedException) {
        throw ServiceSpecificException(13, "没有权限：${error.file}")
    } catch (error: IOException) {
        throw ServiceSpecificException(5, error.message)
    }

    companion object {
        private const val DIR =
            "/storage/emulated/0/Android/data/com.tencent.tmgp.pubgmhd/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved/Config/Android"
        const val USER_CUSTOM = "$DIR/UserCustom.ini"
        const val CAPABILITIES = "$DIR/EnjoyCJZC.ini"
    }
}
