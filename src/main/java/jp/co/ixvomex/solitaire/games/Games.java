/*
 * Lists game IDs in fixed groups, builds a game object from an ID, and checks whether an ID is
 * special. create picks the class by exact string match: "4" and "90" give a Freecell and "87" and
 * "91" give a DoubleFreecell, each keyed by that ID. It then clears the first slot of targetId, so
 * callers must pass an array of at least one element. isSpecial scans specialIds one entry at a
 * time.
 */
package jp.co.ixvomex.solitaire.games;

import jp.co.ixvomex.solitaire.cardgame.CardGameView;

public abstract class Games {

  private static final String[] pileIds = { "2", "113", "3", "121", "122", "87", "91",
                                            "28", "29", "33", "34", "64",
                                            "31", "38", "50", "35", "51", "63", "52", "54", "55", "43", "44", "41", "62", "36", "66",
                                            "47", "74", "86", "75", "79", "80", "96", "98", "102", "107" };

  private static final String[] specialIds = { "9", "89" };
  private static final String[] pairIds    = { "117", "118" };
  private static final String[] aliasIds   = { "5", "6", "7", "8", "116", "10", "11", "12", "13", "18", "27", "61", "63", "9", "89", "16", "68", "69", "92", "97", "114" };

  /** Grouped game IDs */
  private static final String[] twoPileIds  = { "0", "112", "1", "119", "120", "2", "113", "3", "117", "118", "30", "31", "49", "50", "55", "74", "75", "81", "47", "65", "53",
                                                "96", "98", "94", "93", "100", "101", "108" };
  private static final String[] fourPileIds = { "4", "17", "87", "90", "91", "95", "59",
                                                "83", "77", "78", };
  private static final String[] eightPileIds = { "26", "32", "33", "34", "64",
                                                 "42", "67", "106" };
  private static final String[] sevenIds     = { "21", "22", "28", "29", "58", "62",
                                                 "81" };
  private static final String[] nineIds      = { "37", "38", "43", "44", "41", "56", "57", "40", "48" };
  private static final String[] sixteenIds   = { "66", "52", "54", "68", "69", "35", "36", "51", "63", "86", "73", "79", "80", "102", "107", "108" };
  private static final String[] thirteenIds  = { "5", "6", "7", "8", "116", "10", "11", "9", "89", "16", "97", "109", "114" };

  /** Factory method creates game by game ID */
  public static CardGame create(CardGameView view, String gameId, String[] targetId) {
    // create game play
    CardGame game;
    // Any other ID, including null (because "4".equals(null) is false), becomes a Freecell keyed
    // "4". So the game's key can differ from the requested gameId, for example "77" yields key
    // "4".
    if ("4".equals(gameId)) game = new Freecell(view, gameId);
    else if ("90".equals(gameId)) game = new Freecell(view, gameId);
    else if ("87".equals(gameId)) game = new DoubleFreecell(view, gameId);
    else if ("91".equals(gameId)) game = new DoubleFreecell(view, gameId);
    else                          game = new Freecell(view, "4");

    // clear id
    targetId[0] = null;
    // return game
    return game;
  }

  /** returns true when special game ID */
  public static boolean isSpecial(String gameId) {
    // Matching is exact and case-sensitive: "9" and "89" return true, "90" returns false, and a
    // null gameId never matches because s.equals(null) is false.
    for (String s : specialIds)
      if (s.equals(gameId))
        return true;
    return false;
  }

}
