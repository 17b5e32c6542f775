/**
 * The stored integrity table: entry N holds the value of integrity key N (Actor 0-7,
 * PlayerController 14-17, SpriteManager 18-19; entries 8-13 are read by no class).
 */
public final class Checksums {
    /**
     * Entries 8 to 13 hold zero; each key reads its own index.
     */
    public static int[] sums = { 7012, 15382, 6459, 14381, 14525, 42151, 11935, 61494, 0, 0, 0, 0, 0, 0,
            25718, 28093, 34326, 6461, 28952, 34326 };
}
