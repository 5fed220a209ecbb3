/*
 * Reports the loader this build targets by returning the fixed string "neoforge" from one static
 * method.
 */
package architectury_inject_cobblemonbattleplus_common_c777d2726b4f4c349bb8175a986bf5ee_2986365e98c043ff68d0594aaaf98b23691ba1293ca5b563f2e303bd51fbe7ddcobblemonbattlepluscommon200devjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "neoforge";
    }
}
