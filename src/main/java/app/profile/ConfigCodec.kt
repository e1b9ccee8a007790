package app.profile

/** The preset: written into UserCustom.ini, and the EnjoyCJZC.ini that goes with it. */
object ConfigCodec {
    // Written under each DeviceProfile section of UserCustom.ini, and carried in [FansCustom].
    val requiredCustomLines = listOf(
        "+CVars=r.UserQualitySetting=3",
        "+CVars=r.PUBGDeviceFPSDef=90",
        "+CVars=r.ShadowQuality=0",
        "+CVars=r.MobileHDR=1",
    )
    val requiredSwitcherLines = listOf("+CVars=r.PUBGLDR=1", "+CVars=r.PUBGMaxSupportQualityLevel=3")

    private fun key(line: String) = line.trim().substringBeforeLast('=')

    /** Drops the preset's keys and writes the preset after each DeviceProfile header. */
    fun convert(bytes: ByteArray): ByteArray {
        val lines = String(bytes, Charsets.UTF_8).trimEnd().lines()
        require(lines.any { it.trim() == "[UserCustom DeviceProfile]" }) { "游戏配置缺少 [UserCustom DeviceProfile] 段" }
        val out = StringBuilder()
        for (line in lines) {
            if (requiredCustomLines.any { key(it) == key(line) }) continue
            out.append(line).append('\n')
            if (line.trim().endsWith("DeviceProfile]")) requiredCustomLines.forEach { out.append(it).append('\n') }
        }
        return out.toString().toByteArray(Charsets.UTF_8)
    }

    /** EnjoyCJZC.ini: the switches, then the base's CVars. */
    fun pack(base: ByteArray): ByteArray {
        val custom = String(base, Charsets.UTF_8).lines().map { it.trim() }.filter { it.startsWith("+CVars=") }.distinct()
        val lines = listOf("[FansSwitcher]") + requiredSwitcherLines + "[FansCustom]" + custom
        return lines.joinToString("\n", postfix = "\n").toByteArray(Charsets.UTF_8)
    }

    fun isValid(bytes: ByteArray): Boolean {
        val lines = String(bytes, Charsets.UTF_8).lines().map { it.trim() }
        return requiredCustomLines.all { it in lines }
    }
}
