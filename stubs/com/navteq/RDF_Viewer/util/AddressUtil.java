/*
 * Stand-in for the host viewer's address helper (the host's helper library cannot be had).
 */
package com.navteq.RDF_Viewer.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddressUtil
{
    /** A house number such as 12, 12a, 12-14 or 12/1 */
    private static final String HOUSE_NUMBER = "(\\d+[\\p{L}]?(?:[-/]\\d+[\\p{L}]?)?)";

    private static final Pattern NUMBER_AFTER_STREET = Pattern.compile( "^(.*?\\S)\\s*,?\\s+" + HOUSE_NUMBER + "$" );

    private static final Pattern NUMBER_BEFORE_STREET = Pattern.compile( "^" + HOUSE_NUMBER + ",?\\s+(.*\\S)$" );

    /**
     * Splits a street text into street name and house number.
     * 
     * @return {street, number} when the text holds a house number before or after the street name,
     *         {street} when it holds none, null for null
     */
    public static String[] splitStreetAndHouseNumber( String strStreet )
    {
        if ( strStreet == null )
        {
            return null;
        }
        String strText = strStreet.trim();
        Matcher ptrMatcher = NUMBER_AFTER_STREET.matcher( strText );
        if ( ptrMatcher.matches() )
        {
            return new String[] { ptrMatcher.group( 1 ), ptrMatcher.group( 2 ) };
        }
        ptrMatcher = NUMBER_BEFORE_STREET.matcher( strText );
        if ( ptrMatcher.matches() )
        {
            return new String[] { ptrMatcher.group( 2 ), ptrMatcher.group( 1 ) };
        }
        return new String[] { strText };
    }
}
