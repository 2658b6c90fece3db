package com.cydalin.mobilego.process.parser;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Knows the package names of games. The list ships here as plain package names; AppManager marks
 * an installed user app found in it as a game (type 3).
 */
public class GameMemoryParser {

	private static final String[] GAME_PACKAGES = {
			"com.supercell.clashofclans",
			"com.supercell.clashroyale",
			"com.king.candycrushsaga",
			"com.rovio.angrybirds",
			"com.kiloo.subwaysurf",
			"com.imangi.templerun2",
			"com.mojang.minecraftpe",
			"com.halfbrick.fruitninjafree",
			"com.outfit7.mytalkingtomfree",
			"com.miniclip.eightballpool",
			"com.roblox.client",
			"com.tencent.ig",
			"com.dts.freefireth" };

	private static GameMemoryParser instance;

	private final Set<String> games;

	private GameMemoryParser(Context context) {
		games = new HashSet<String>(Arrays.asList(GAME_PACKAGES));
	}

	public static synchronized GameMemoryParser getInstance(Context context) {
		if (instance == null)
			instance = new GameMemoryParser(context);
		return instance;
	}

	/**
	 * Exact match of the package name; null gives false.
	 */
	public boolean hasGamePackage(String packageName) {
		return games.contains(packageName);
	}
}
