/*
 * Calls GraphicsController.applyGraphicsLevel with userService set directly, so no Shizuku bind
 * happens. Delegating services override a single call to force each failure path. The tests check
 * result codes, file text after restores, the backups kept in the app preferences, ConfigCodec's
 * conversion and isSupportedConfig's section rules.
 */
import android.os.ServiceSpecificException
import app.games.GameProfile
import app.graphics.GraphicsController
import app.profile.ConfigCodec
import com.mathum.gamegraphics.shizuku.IUserService
import com.mathum.gamegraphics.shizuku.UserService
import com.mathum.gamegraphics.shizuku.UserService.Companion.CAPABILITIES
import com.mathum.gamegraphics.shizuku.UserService.Companion.USER_CUSTOM
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules under applyGraphicsLevel, through the real client and user service on the game's files. */
@RunWith(RobolectricTestRunner::class)
class GraphicsTest {
    private lateinit var made: File
    private lateinit var controller: GraphicsController
    /**
     * Runs in the test's own process, so its snapshot and its file calls act on the folder that
     * makeGameFolder wrote.
     */
    private val real = UserService()
    private val userCustom = File(USER_CUSTOM)
    private val capabilities = File(CAPABILITIES)
    private lateinit var original: String

    @Before
    fun setUp() {
        made = StartExample.makeGameFolder()
        // The text as made, before any apply, against which every restore is compared.
        original = userCustom.readText()
        controller = GraphicsController(RuntimeEnvironment.getApplication())
        controller.client.userService = real
    }

    @After
    fun tearDown() {
        made.deleteRecursively()
    }

    private fun apply(level: GameProfile = GameProfile.PEACE_ELITE_PRESET) = runBlocking { controller.applyGraphicsLevel(level) }

    private fun use(service: IUserService) {
        controller.client.userService = service
    }

    @Test
    fun presetWritesVerifiesAndKeepsTheFirstBackups() {
        // A second apply must keep the first backups. The UserCustom backup decodes to the
        // original text, and the capabilities backup holds __absent__ because EnjoyCJZC.ini did
        // not exist before.
        assertEquals(0, apply().code)
        assertTrue(ConfigCodec.isValid(userCustom.readBytes()))
        assertTrue(runBlocking { controller.profileStore.isSupportedConfig() })
        assertEquals(0, apply().code)
        val backups = controller.profileStore.storage.app
        assertEquals(original, String(android.util.Base64.decode(backups.getString("peace_elite.user_custom_backup", ""), 0)))
        assertEquals("__absent__", backups.getString("peace_elite.persistent_capabilities_backup", ""))
    }

    @Test
    fun presetStopsWhenTheGameDoesNot() {
        use(object : IUserService by real {
            // An exit code of 1 becomes the apply's code, and UserCustom.ini keeps its text.
            override fun runCommand(command: List<String>) = 1
        })
        assertEquals(1, apply().code)
        assertEquals(original, userCustom.readText())
    }

    @Test
    fun presetReadFailures() {
        var denied = true
        use(object : IUserService by real {
            override fun readFile(path: String): ByteArray {
                // Only the first UserCustom read is denied. The apply still gives 0, and the file
                // becomes the conversion of a bare UserCustom and BackUp pair, as GameProfile's
                // note on the preset describes.
                if (path == USER_CUSTOM && denied) throw ServiceSpecificException(13, "denied").also { denied = false }
                return real.readFile(path)
            }
        })
        assertEquals(0, apply().code)
        assertEquals(ConfigCodec.convert("[UserCustom DeviceProfile]\n[BackUp DeviceProfile]\n".toByteArray()).decodeToString(), userCustom.readText())
        use(object : IUserService by real {
            override fun readFile(path: String): ByteArray =
                if (path == CAPABILITIES) throw ServiceSpecificException(5, "io") else real.readFile(path)
        })
        // An I/O error on EnjoyCJZC.ini passes its code 5 through; once UserCustom.ini is deleted,
        // the apply gives 2 from NoSuchFileException.
        assertEquals(5, apply().code)
        userCustom.delete()
        assertEquals(2, apply().code)
    }

    @Test
    fun presetConversionFailureGives22() {
        // Text with no [UserCustom DeviceProfile] line makes convert's require throw. The apply
        // answers 22 and writes no EnjoyCJZC.ini.
        userCustom.writeText("\u0001\u0002")
        assertEquals(22, apply().code)
        assertFalse(capabilities.exists())
    }

    @Test
    fun presetFailedCapabilitiesWriteRestoresUserCustom() {
        use(object : IUserService by real {
            override fun writeFile(path: String, bytes: ByteArray) =
                if (path == CAPABILITIES) throw ServiceSpecificException(5, "") else real.writeFile(path, bytes)
        })
        val result = apply()
        // A failed EnjoyCJZC.ini write puts UserCustom.ini back and reports the write's code 5
        // with a fixed message.
        assertEquals(5 to "持久画质能力配置写入失败，已恢复原配置", result.code to result.message)
        assertEquals(original, userCustom.readText())
    }

    @Test
    fun presetFailedVerificationRestoresBoth() {
        capabilities.writeText("[FansSwitcher]\n")
        // Every EnjoyCJZC.ini read after the first returns only a header, so the check after
        // writing fails with 1. Both files are then restored: an existing file to its old text,
        // and a file that was absent is deleted.
        var reads = 0
        use(object : IUserService by real {
            override fun readFile(path: String): ByteArray =
                if (path == CAPABILITIES && ++reads > 1) "[FansSwitcher]\n".toByteArray() else real.readFile(path)
        })
        assertEquals(1, apply().code)
        assertEquals(original, userCustom.readText())
        assertEquals("[FansSwitcher]\n", capabilities.readText())
        capabilities.delete()
        reads = 0
        assertEquals(1, apply().code)
        assertFalse(capabilities.exists())
    }

    @Test
    fun supportedConfigSectionRules() {
        // Switch lines are padded with spaces, so trimming must be accepted. The file is
        // unsupported if FansCustom is missing, if its last required line is dropped, or if
        // FansSwitcher has no switch lines.
        val switcher = "[FansSwitcher]\n" + ConfigCodec.requiredSwitcherLines.joinToString("\n") { "  $it " }
        val custom = "\n[FansCustom]\n" + ConfigCodec.requiredCustomLines.joinToString("\n")
        for ((text, supported) in listOf(switcher + custom to true, switcher to false, switcher + custom.substringBeforeLast('\n') to false, "[FansSwitcher]$custom" to false)) {
            capabilities.writeText(text)
            assertEquals(text, supported, runBlocking { controller.profileStore.isSupportedConfig() })
        }
    }

    @Test
    fun nonRootProfileVerifiesAndRestores() {
        // The non-root profile also verifies as supported. When every read fails it gives 1 and
        // leaves UserCustom.ini and the absent EnjoyCJZC.ini as they were.
        assertEquals(0, apply(GameProfile.PEACE_ELITE).code)
        assertTrue(runBlocking { controller.profileStore.isSupportedConfig() })
        capabilities.delete()
        userCustom.writeText(original)
        use(object : IUserService by real {
            override fun readFile(path: String): ByteArray = throw ServiceSpecificException(5, "io")
        })
        assertEquals(1, apply(GameProfile.PEACE_ELITE).code)
        assertEquals(original, userCustom.readText())
        assertFalse(capabilities.exists())
    }

    @Test
    fun codecConvertsARealLookingUserCustom() {
        val converted = ConfigCodec.convert(original.toByteArray()).decodeToString().lines()
        // Both DeviceProfile sections receive the preset, the old values of its keys are removed,
        // and unrelated keys stay; the unconverted file fails isValid.
        assertEquals(2, converted.count { it == "+CVars=r.UserQualitySetting=3" })
        assertFalse(converted.any { it == "+CVars=r.UserQualitySetting=1" || it == "+CVars=r.PUBGDeviceFPSDef=30" })
        assertTrue("+CVars=r.PUBGDeviceFPSLow=20" in converted)
        assertTrue(ConfigCodec.isValid(converted.joinToString("\n").toByteArray()))
        assertFalse(ConfigCodec.isValid(original.toByteArray()))
    }

    @Test
    fun otherLevelsGive95AndCloseUnbinds() {
        // GENSHIN_IMPACT's ordinal is neither 0 nor 3, so it gives 95. close clears userService
        // and bound, after which reads answer -1.
        assertEquals(95, apply(GameProfile.GENSHIN_IMPACT).code)
        controller.client.bound = true
        controller.close()
        assertNull(controller.client.userService)
        assertFalse(controller.client.bound)
        assertEquals(-1, controller.client.readFile(USER_CUSTOM).code)
    }
}
