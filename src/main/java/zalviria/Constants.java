/*
 * Holds compile-time constants in flag, code, number, key, size, index, order and rank groups,
 * plus one integer helper that estimates a vector's length with shifts and adds instead of a
 * square root. Every field is static final with a literal value, so javac copies the value into
 * each class that reads it. A change here therefore takes effect only when those classes are
 * recompiled. Several groups repeat a value under a name with a _B suffix.
 */
package zalviria;

// Shared numeric constants, named by their values within each group
public class Constants {
	/**
	 * FLAG_1 to FLAG_14 are all true except FLAG_7 and FLAG_14. javac leaves out a branch guarded
	 * by a false compile-time constant, so flipping a flag can add or remove code.
	 */
	public static final boolean FLAG_1 = true;
	/**
	 * The CODE values run from 10 to 350 with gaps, such as 94 and 118, so they cannot index a
	 * dense table without offsets. Being short, they widen to int in arithmetic.
	 */
	public static final short CODE_341 = 341;
	public static final short CODE_340 = 340;
	public static final short CODE_334 = 334;
	public static final short CODE_335 = 335;
	public static final short CODE_336 = 336;
	public static final short CODE_330 = 330;
	public static final short CODE_328 = 328;
	public static final short CODE_333 = 333;
	public static final short CODE_338 = 338;
	public static final short CODE_329 = 329;
	public static final short CODE_331 = 331;
	public static final short CODE_337 = 337;
	public static final short CODE_324 = 324;
	public static final short CODE_332 = 332;
	public static final short CODE_339 = 339;
	public static final short CODE_327 = 327;
	public static final short CODE_325 = 325;
	public static final short CODE_299 = 299;
	public static final short CODE_347 = 347;
	public static final short CODE_348 = 348;
	public static final short CODE_326 = 326;
	public static final short CODE_349 = 349;
	public static final short CODE_24 = 24;
	public static final short CODE_30 = 30;
	public static final short CODE_27 = 27;
	public static final short CODE_20 = 20;
	public static final short CODE_32 = 32;
	public static final short CODE_28 = 28;
	public static final short CODE_33 = 33;
	public static final short CODE_29 = 29;
	public static final short CODE_21 = 21;
	public static final short CODE_34 = 34;
	public static final short CODE_22 = 22;
	/**
	 * Same value as CODE_24, so the two compare equal, and a switch using both as case labels
	 * would not compile because the labels duplicate.
	 */
	public static final short CODE_24_B = 24;
	public static final short CODE_25 = 25;
	public static final short CODE_26 = 26;
	public static final short CODE_31 = 31;
	public static final short CODE_95 = 95;
	public static final short CODE_96 = 96;
	public static final short CODE_97 = 97;
	public static final short CODE_98 = 98;
	public static final short CODE_99 = 99;
	public static final short CODE_103 = 103;
	public static final short CODE_102 = 102;
	public static final short CODE_344 = 344;
	public static final short CODE_343 = 343;
	public static final short CODE_101 = 101;
	public static final short CODE_100 = 100;
	public static final short CODE_107 = 107;
	public static final short CODE_106 = 106;
	public static final short CODE_105 = 105;
	public static final short CODE_104 = 104;
	public static final short CODE_111 = 111;
	public static final short CODE_110 = 110;
	public static final short CODE_346 = 346;
	public static final short CODE_345 = 345;
	public static final short CODE_108 = 108;
	public static final short CODE_109 = 109;
	public static final short CODE_117 = 117;
	public static final short CODE_114 = 114;
	public static final short CODE_113 = 113;
	public static final short CODE_116 = 116;
	public static final short CODE_115 = 115;
	public static final short CODE_35 = 35;
	public static final short CODE_43 = 43;
	public static final short CODE_39 = 39;
	public static final short CODE_40 = 40;
	public static final short CODE_42 = 42;
	public static final short CODE_41 = 41;
	public static final short CODE_37 = 37;
	public static final short CODE_38 = 38;
	public static final short CODE_36 = 36;
	public static final short CODE_44 = 44;
	public static final short CODE_45 = 45;
	public static final short CODE_46 = 46;
	public static final short CODE_52 = 52;
	public static final short CODE_51 = 51;
	public static final short CODE_54 = 54;
	public static final short CODE_53 = 53;
	public static final short CODE_48 = 48;
	public static final short CODE_350 = 350;
	public static final short CODE_56 = 56;
	public static final short CODE_55 = 55;
	public static final short CODE_57 = 57;
	public static final short CODE_50 = 50;
	public static final short CODE_49 = 49;
	public static final short CODE_47 = 47;
	public static final short CODE_60 = 60;
	public static final short CODE_59 = 59;
	public static final short CODE_58 = 58;
	public static final short CODE_63 = 63;
	public static final short CODE_64 = 64;
	public static final short CODE_61 = 61;
	public static final short CODE_62 = 62;
	public static final short CODE_65 = 65;
	public static final short CODE_66 = 66;
	public static final short CODE_67 = 67;
	public static final short CODE_68 = 68;
	public static final short CODE_69 = 69;
	public static final short CODE_71 = 71;
	public static final short CODE_70 = 70;
	public static final short CODE_72 = 72;
	public static final short CODE_73 = 73;
	public static final short CODE_74 = 74;
	public static final short CODE_75 = 75;
	public static final short CODE_78 = 78;
	public static final short CODE_79 = 79;
	public static final short CODE_76 = 76;
	public static final short CODE_77 = 77;
	public static final short CODE_112 = 112;
	public static final short CODE_80 = 80;
	public static final short CODE_81 = 81;
	public static final short CODE_82 = 82;
	public static final short CODE_83 = 83;
	public static final short CODE_84 = 84;
	public static final short CODE_85 = 85;
	public static final short CODE_90 = 90;
	public static final short CODE_89 = 89;
	public static final short CODE_88 = 88;
	public static final short CODE_87 = 87;
	public static final short CODE_86 = 86;
	public static final short CODE_91 = 91;
	public static final short CODE_93 = 93;
	public static final short CODE_92 = 92;
	public static final short CODE_23 = 23;
	public static final short CODE_120 = 120;
	public static final short CODE_121 = 121;
	public static final short CODE_122 = 122;
	/**
	 * These repeat CODE_341 and CODE_340, so the same duplicate-label rule applies.
	 */
	public static final short CODE_341_B = 341;
	public static final short CODE_340_B = 340;
	public static final short CODE_342 = 342;
	public static final short CODE_150 = 150;
	public static final short CODE_10 = 10;
	public static final short CODE_304 = 304;
	public static final short CODE_303 = 303;
	public static final short CODE_314 = 314;
	public static final short CODE_315 = 315;
	public static final short CODE_302 = 302;
	public static final short CODE_316 = 316;
	public static final short CODE_312 = 312;
	public static final short CODE_318 = 318;
	public static final short CODE_306 = 306;
	public static final short CODE_317 = 317;
	public static final short CODE_305 = 305;
	public static final short CODE_319 = 319;
	public static final short CODE_311 = 311;
	public static final short CODE_313 = 313;
	public static final short CODE_307 = 307;
	public static final short CODE_309 = 309;
	public static final short CODE_310 = 310;
	public static final short CODE_308 = 308;
	public static final short CODE_300 = 300;
	public static final short CODE_320 = 320;
	public static final short CODE_301 = 301;
	public static final short CODE_322 = 322;
	public static final short CODE_323 = 323;
	public static final short CODE_321 = 321;
	
	public static final boolean FLAG_2 = true;
	public static final boolean FLAG_3 = true;
	public static final boolean FLAG_4 = true;
	public static final boolean FLAG_5 = true;
	public static final boolean FLAG_6 = true;
	public static final boolean FLAG_7 = false;
	public static final boolean FLAG_8 = true;
	public static final boolean FLAG_9 = true;
	public static final boolean FLAG_10 = true;
	public static final boolean FLAG_11 = true;
	public static final boolean FLAG_12 = true;
	/**
	 * The NUMBER group mixes short and int fields. A short widens when read, but storing an int
	 * expression into a short variable needs a cast. NUMBER_0_B repeats NUMBER_0.
	 */
	public static final short NUMBER_7 = 7;
	public static final short NUMBER_400 = 400;
	public static final short NUMBER_1 = 1;
	public static final short NUMBER_2 = 2;
	
	public static final int NUMBER_75 = 75;
	public static final int NUMBER_178 = 178;
	public static final int NUMBER_152 = 152;
	public static final int NUMBER_181 = 181;
	public static final short NUMBER_0 = 0;
	public static final int NUMBER_25 = 25;
	public static final short NUMBER_8 = 8;
	
	// Key codes
	public static final int KEY_NONE = 0;
	/**
	 * None of the negative values is a character code or one of the Canvas game-action constants.
	 * The digit values 48 to 57, POUND 35 and STAR 42 equal the character codes of '0' to '9', '#'
	 * and '*', which are also the Canvas KEY_NUM0 to KEY_NUM9, KEY_POUND and KEY_STAR values.
	 * KEY_NONE, 0, falls outside both sets.
	 */
	public static final int KEY_FIRE = -5;
	public static final int KEY_DOWN = -2;
	public static final int KEY_SOFT_LEFT = -6;
	public static final int KEY_SOFT_RIGHT = -7;
	public static final int KEY_LEFT = -3;
	public static final int KEY_NUM0 = 48;
	public static final int KEY_NUM1 = 49;
	public static final int KEY_NUM2 = 50;
	public static final int KEY_NUM3 = 51;
	public static final int KEY_NUM4 = 52;
	public static final int KEY_NUM5 = 53;
	public static final int KEY_NUM6 = 54;
	public static final int KEY_NUM7 = 55;
	public static final int KEY_NUM8 = 56;
	public static final int KEY_NUM9 = 57;
	public static final int KEY_POUND = 35;
	public static final int KEY_RIGHT = -4;
	public static final int KEY_STAR = 42;
	public static final int KEY_UP = -1;
	
	/**
	 * SIZE_168_B repeats SIZE_168 and SIZE_176_B repeats SIZE_176. The SIZE fields are int, unlike
	 * the short INDEX, ORDER and RANK groups.
	 */
	public static final int SIZE_0 = 0;
	public static final int SIZE_168 = 168;
	public static final int SIZE_176 = 176;
	public static final int SIZE_168_B = 168;
	
	/**
	 * INDEX_23_B and INDEX_4_B repeat INDEX_23 and INDEX_4; no INDEX field holds 0 or 20.
	 */
	public static final short INDEX_4 = 4;
	public static final short INDEX_14 = 14;
	public static final short INDEX_15 = 15;
	public static final short INDEX_16 = 16;
	public static final short INDEX_17 = 17;
	public static final short INDEX_5 = 5;
	public static final short INDEX_6 = 6;
	public static final short INDEX_7 = 7;
	public static final short INDEX_8 = 8;
	public static final short INDEX_9 = 9;
	public static final short INDEX_10 = 10;
	public static final short INDEX_11 = 11;
	public static final short INDEX_12 = 12;
	public static final short INDEX_13 = 13;
	public static final short INDEX_23 = 23;
	public static final short INDEX_24 = 24;
	public static final short INDEX_23_B = 23;
	public static final short INDEX_26 = 26;
	public static final short INDEX_3 = 3;
	public static final short INDEX_22 = 22;
	public static final short INDEX_25 = 25;
	public static final short INDEX_1 = 1;
	public static final short INDEX_2 = 2;
	public static final boolean FLAG_13 = true;
    public static final short INDEX_19 = 19;
    public static final short INDEX_18 = 18;
    public static final short INDEX_21 = 21;
    public static final int NUMBER_14 = 14;
    public static final int NUMBER_166 = 166;
    public static final int NUMBER_5 = 5;
    public static final int NUMBER_30 = 30;
    public static final boolean FLAG_14 = false;
    public static final short INDEX_4_B = 4;
    
	/**
	 * ORDER covers each value from 0 to 23 except 4, and ORDER_3_B repeats 3.
	 */
	public static final short ORDER_3 = 3;    
    public static final short ORDER_14 = 14;
    public static final short ORDER_15 = 15;
    public static final short ORDER_2 = 2;
    public static final short ORDER_16 = 16;
    public static final short ORDER_12 = 12;
    public static final short ORDER_18 = 18;
    public static final short ORDER_6 = 6;
    public static final short ORDER_17 = 17;
    public static final short ORDER_5 = 5;
    public static final short ORDER_19 = 19;
    public static final short ORDER_11 = 11;
    public static final short ORDER_10 = 10;
    public static final short ORDER_13 = 13;
    public static final short ORDER_7 = 7;
    public static final short ORDER_9 = 9;
    public static final short ORDER_8 = 8;
    public static final short ORDER_0 = 0;
    public static final short ORDER_20 = 20;
    public static final short ORDER_1 = 1;
    public static final short ORDER_22 = 22;
    public static final short ORDER_23 = 23;
    public static final short ORDER_21 = 21;
    public static final short ORDER_3_B = 3;
    
    /**
     * NUMBER_200 to NUMBER_203 are four consecutive short values split across two declarations.
     */
    public static final short NUMBER_201 = 201;
    public static final short NUMBER_200 = 200;
    public static final short NUMBER_20 = 20;
    public static final short NUMBER_12 = 12;
    public static final short NUMBER_0_B = 0;
    public static final short NUMBER_100 = 100;
    
    /**
     * RANK covers each value from 1 to 14 exactly once.
     */
    public static final short RANK_3 = 3;    
    public static final short RANK_14 = 14;
    public static final short RANK_5 = 5;
    public static final short RANK_1 = 1;
    public static final short RANK_8 = 8;
    public static final short RANK_4 = 4;
    public static final short RANK_13 = 13;
    public static final short RANK_2 = 2;
    public static final short RANK_9 = 9;
    public static final short RANK_11 = 11;
    public static final short RANK_10 = 10;
    public static final short RANK_6 = 6;
    public static final short RANK_7 = 7;
    public static final short RANK_12 = 12;

    public static final short NUMBER_203 = 203;
    public static final short NUMBER_202 = 202;
    
    public static final int SIZE_220 = 220;
    public static final int SIZE_176_B = 176;    

	// Approximate length of the vector (dx, dy) without a square root
	public static int approxDistance(int dx, int dy) {
		// Only magnitudes matter, so signs are dropped first. Integer.MIN_VALUE stays negative
		// after negation, because its positive counterpart does not fit in an int.
		if (dx < 0) dx = -dx;
		if (dy < 0) dy = -dy;

		int min, max;

		// The larger magnitude gets the heavier weight; on a tie the else branch gives the same
		// result.
		if (dx < dy) {
			min = dx;
			max = dy;
		} else {
			min = dy;
			max = dx;
		}

		// roughly (max * 246 + min * 102) / 256
		int approx = (max << 8) + (max << 3) - (max << 4) - (max << 1)
				+ (min << 7) - (min << 5) + (min << 3) - (min << 1);
		// The shifts sum to exactly max*246 + min*102 (256+8-16-2 and 128-32+8-2), and the right
		// shift divides by 256, rounding down for non-negative sums. For (3, 4): 4*246 + 3*102 =
		// 1290, and 1290 >> 8 = 5. For (10, 0): 2460 >> 8 = 9, so lengths along an axis come out
		// about 4 percent short. Magnitudes of 2^23 or more overflow in max << 8.
		return approx >> 8;
	}
}
