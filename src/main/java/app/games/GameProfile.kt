package app.games

/**
 * The supported games, also the graphics levels: GraphicsController routes by ordinal, 0 to the
 * non-root profile and 3 to the preset, both into 和平精英's files; any other entry gets code 95.
 */
enum class GameProfile(val label: String, val packageName: String, val requiresService: Boolean) {
    PEACE_ELITE("和平精英", "com.tencent.tmgp.pubgmhd", true),
    GENSHIN_IMPACT("原神", "com.miHoYo.Yuanshen", true),
    HONOR_OF_KINGS("王者荣耀", "com.tencent.tmgp.sgame", false),
    PEACE_ELITE_PRESET("和平精英", "com.tencent.tmgp.pubgmhd", true);

    companion object {
        // 和平精英 stands twice; its game is the preset, which writes the non-root profile itself
        // when the game's files can't be read.
        fun find(packageName: String) = entries.lastOrNull { it.packageName == packageName }
    }
}
