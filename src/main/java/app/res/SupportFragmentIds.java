/*
 * A single named int constant, fixed at compile time as a static final field.
 */
package app.res;

public final class SupportFragmentIds
{
    public static final int hs__support_fragment = 2131689472;
}
