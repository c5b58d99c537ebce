/*
 * Two named int constants, fixed at compile time as static final fields.
 */
package app.res;

public final class CsatIds
{
    public static final int hs__csat_rating_value = 2131755008;
    public static final int hs__notification_content_title = 2131755009;
}
