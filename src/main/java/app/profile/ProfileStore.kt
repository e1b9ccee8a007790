package app.profile

import android.util.Base64
import app.core.Outcome
import app.storage.PreferenceHolder
import com.mathum.gamegraphics.shizuku.ShizukuClient
import com.mathum.gamegraphics.shizuku.ShizukuCommands
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ProfileStore(val client: ShizukuClient, val storage: PreferenceHolder) {

    /**
     * Returns false if the file cannot be read, if either section is missing or empty, or if any
     * required line is absent. Lines are compared after trimming, so surrounding whitespace is
     * tolerated. The [FansCustom] section runs to the end of the file.
     */
    suspend fun isSupportedConfig(): Boolean {
        val read = client.readFile(
            "/storage/emulated/0/Android/data/com.tencent.tmgp.pubgmhd/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved/Config/Android/EnjoyCJZC.ini",
        )
        if (!read.success) return false
        val text = String(read.bytes!!, Charsets.UTF_8)
        // [FansSwitcher] 段截止到 [FansCustom] 之前
        val afterSwitcher = text.substringAfter("[FansSwitcher]", "")
        val customStart = afterSwitcher.indexOf("[FansCustom]")
        // With no [FansCustom] after it, the switcher section runs to the end of the file.
        val switcher = if (customStart != -1) afterSwitcher.substring(0, customStart) else afterSwitcher
        val custom = text.substringAfter("[FansCustom]", "")
        if (switcher.isEmpty() || custom.isEmpty()) return false
        val switcherMatch = ConfigCodec.requiredSwitcherLines.all { key ->
            switcher.lineSequence().any { it.trim() == key }
        }
        if (!switcherMatch) return false
        return ConfigCodec.requiredCustomLines.all { key ->
            custom.lineSequence().any { it.trim() == key }
        }
    }

    suspend fun applyPreset(): Outcome {
        // The game is stopped first. If that fails, nothing is read or written.
        val command = listOf("am", "force-stop", "com.tencent.tmgp.pubgmhd")
        val quit = withContext(Dispatchers.IO) {
            client.runCommand(command)
        }
        if (!quit.success) return quit
        val read = client.readFile(
            "/storage/emulated/0/Android/data/com.tencent.tmgp.pubgmhd/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved/Config/Android/UserCustom.ini",
        )
        // Read code 13 skips the backup and conversion and writes the default profile instead.
        if (read.code == 13) return writeDefaultProfile()
        val original = if (read.success) {
            read.bytes!!
        } else return Outcome(read.code, read.message)
        val capabilitiesRead = client.readFile(
            "/storage/emulated/0/Android/data/com.tencent.tmgp.pubgmhd/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved/Config/Android/EnjoyCJZC.ini",
        )
        // 读取失败码为 2 时视为没有该配置，其余失败直接返回
        val capabilities = if (capabilitiesRead.success) {
            capabilitiesRead.bytes!!
        } else if (capabilitiesRead.code != 2) {
            return Outcome(capabilitiesRead.code, capabilitiesRead.message)
        } else null
        // Backups are written only when absent. Later applies keep the first saved originals
        // instead of overwriting them with already-modified files.
        val preferences = storage.app
        if (!preferences.contains("peace_elite.user_custom_backup")) {
            preferences.edit()
                .putString("peace_elite.user_custom_backup", Base64.encodeToString(original, Base64.NO_WRAP))
                .apply()
        }
        if (!preferences.contains("peace_elite.persistent_capabilities_backup")) {
            val capabilitiesBackup = capabilities
                ?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
                ?: "__absent__"
            preferences.edit().putString("peace_elite.persistent_capabilities_backup", capabilitiesBackup).apply()
        }
        // A conversion failure returns 22 before any file is written.
        val base = try {
            ConfigCodec.convert(original)
        } catch (exception: Throwable) {
            return Outcome(22, exception.message ?: "游戏配置格式异常")
        }
        val baseResult = client.writeFile(
            "/storage/emulated/0/Android/data/com.tencent.tmgp.pubgmhd/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved/Config/Android/UserCustom.ini",
            base,
        )
        if (!baseResult.success) return baseResult
        // The capabilities file is derived from the converted base, so the two writes must stay in
        // this order.
        val capabilitiesResult = client.writeFile(
            "/storage/emulated/0/Android/data/com.tencent.tmgp.pubgmhd/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved/Config/Android/EnjoyCJZC.ini",
            ConfigCodec.pack(base),
        )
        if (capabilitiesResult.success) {
            val readResult = client.readFile(
                "/storage/emulated/0/Android/data/com.tencent.tmgp.pubgmhd/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved/Config/Android/UserCustom.ini",
            )
            // Verification rereads UserCustom.ini and also requires the capabilities file to pass
            // isSupportedConfig.
            val verified = readResult.success &&
                ConfigCodec.isValid(readResult.bytes!!) &&
                isSupportedConfig()
            if (verified) return Outcome(0, "")
        } else {
            // Only UserCustom.ini is restored here. The capabilities file is left as the failed
            // write left it.
            val rollbackBase = client.writeFile(
                "/storage/emulated/0/Android/data/com.tencent.tmgp.pubgmhd/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved/Config/Android/UserCustom.ini",
                original,
            )
            val message = if (rollbackBase.success) {
                capabilitiesResult.message.ifBlank { "持久画质能力配置写入失败，已恢复原配置" }
            } else {
                "持久画质能力配置写入失败且自动恢复失败，原配置备份仍保留"
            }
            return Outcome(capabilitiesResult.code, message)
        }
        // 校验失败：恢复写入前的两份配置
        val rollbackBase = client.writeFile(
            "/storage/emulated/0/Android/data/com.tencent.tmgp.pubgmhd/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved/Config/Android/UserCustom.ini",
            original,
        )
        val rollbackCapabilities = if (capabilities == null) {
            withContext(Dispatchers.IO) { ShizukuCommands.clearPersistentCapabilitiesConfig(client) }
        } else {
            client.writeFile(
                "/storage/emulated/0/Android/data/com.tencent.tmgp.pubgmhd/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved/Config/Android/EnjoyCJZC.ini",
                capabilities,
            )
        }
        val message = if (rollbackBase.success && rollbackCapabilities.success) {
            "写入后校验失败，已自动恢复写入前的配置"
        } else {
            "写入后校验失败且自动恢复失败，原配置备份仍保留"
        }
        // Code 1 is returned whether or not rollback succeeded. Only the message tells the cases
        // apart.
        return Outcome(1, message)
    }

    suspend fun writeDefaultProfile(): Outcome {
        // Minimal input holding just the two section headers. ConfigCodec builds the rest.
        val defaultBytes = "[UserCustom DeviceProfile]\n[BackUp DeviceProfile]\n".toByteArray(Charsets.UTF_8)
        val base = ConfigCodec.convert(defaultBytes)
        val packed = ConfigCodec.pack(base)
        // Both files are written in a single service call.
        val result = client.execute { service -> service.writeConfigs(base, packed) }
        if (!result.success) return result
        val readResult = client.readFile(
            "/storage/emulated/0/Android/data/com.tencent.tmgp.pubgmhd/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved/Config/Android/UserCustom.ini",
        )
        val verified = readResult.success &&
            ConfigCodec.isValid(readResult.bytes!!) &&
            isSupportedConfig()
        if (verified) return Outcome(0, "")
        // On failed verification the rollback uses restoreGraphics, not the preference
        // backups.
        val rollback = client.execute(ShizukuCommands.restoreGraphics)
        val message = if (rollback.success) {
            "非 root 配置写入后校验失败，已恢复和平精英原配置"
        } else {
            "非 root 配置写入后校验失败，且原配置自动恢复失败"
        }
        return Outcome(1, message)
    }
}

/** The non-root write is ProfileStore.writeDefaultProfile. */
typealias NonRootProfileStore = ProfileStore
