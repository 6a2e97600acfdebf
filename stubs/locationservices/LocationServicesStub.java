/*
 * Stand-in for the HTTP location services that the geocoding modes call (the servers cannot be
 * had): single geocoding (geocode.json), reverse geocoding (reversegeocode.json) and the places
 * search, answered from a small address file (addresses.txt beside this class, or a file given
 * on the command line) on a port of 127.0.0.1.
 *
 * Start: LocationServicesStub <port> [address file]
 */
package locationservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Answers the geocoding, reverse-geocoding and place-search requests only from the rows of a
 * pipe-separated address file, matched by words, fields or distance, rather than from map data, so
 * every result is one of the listed addresses.
 */
public class LocationServicesStub
{
    /** The map version that the services report */
    private static final String MAP_VERSION = "Q1/2014";

    /** The request fields of geocode.json, named as the columns of the address file */
    private static final String[][] GEOCODE_FIELDS = { { "country", "country" }, { "state", "state" },
            { "county", "county" }, { "city", "city" }, { "district", "district" }, { "street", "street" },
            { "housenumber", "houseNumber" }, { "postalcode", "postalCode" } };

    private static final ObjectMapper m_ptrMapper = new ObjectMapper();

    /** Each address: column name to value */
    private List<Map<String, String>> m_listAddresses = new ArrayList<Map<String, String>>();

    public LocationServicesStub( InputStream ptrAddressFile ) throws Exception
    {
        BufferedReader ptrReader = new BufferedReader( new InputStreamReader( ptrAddressFile, "UTF-8" ) );
        String[] straHeader = null;
        String strLine;
        while ( (strLine = ptrReader.readLine()) != null )
        {
            if ( strLine.startsWith( "#" ) || strLine.trim().isEmpty() )
            {
                continue;
            }
            String[] straValues = strLine.split( "\\|", -1 );
            if ( straHeader == null )
            {
                straHeader = straValues;
                continue;
            }
            Map<String, String> mapAddress = new HashMap<String, String>();
            for ( int i = 0; i < straHeader.length; i++ )
            {
                mapAddress.put( straHeader[i], i < straValues.length ? straValues[i].trim() : "" );
            }
            m_listAddresses.add( mapAddress );
        }
        ptrReader.close();
    }

    /**
     * Starts the services on the given port of 127.0.0.1 (0 for a free one).
     */
    public static HttpServer start( int iPort, InputStream ptrAddressFile ) throws Exception
    {
        final LocationServicesStub ptrServices = new LocationServicesStub( ptrAddressFile );
        HttpServer ptrServer = HttpServer.create( new InetSocketAddress( "127.0.0.1", iPort ), 0 );
        ptrServer.createContext( "/", ptrExchange -> ptrServices.answer( ptrExchange ) );
        ptrServer.start();
        return ptrServer;
    }

    public static void main( String[] args ) throws Exception
    {
        InputStream ptrAddressFile = (args.length > 1) ? new FileInputStream( args[1] )
                : LocationServicesStub.class.getResourceAsStream( "addresses.txt" );
        HttpServer ptrServer = start( Integer.parseInt( args[0] ), ptrAddressFile );
        System.out.println( "Location services stand-in on http://127.0.0.1:" + ptrServer.getAddress().getPort() + "/" );
    }

    private void answer( HttpExchange ptrExchange ) throws IOException
    {
        Map<String, String> mapParams = new HashMap<String, String>();
        String strQuery = ptrExchange.getRequestURI().getRawQuery();
        for ( String strParam : (strQuery == null ? "" : strQuery).split( "&" ) )
        {
            int iIndex = strParam.indexOf( '=' );
            if ( iIndex > 0 )
            {
                mapParams.put( URLDecoder.decode( strParam.substring( 0, iIndex ), "UTF-8" ),
                        URLDecoder.decode( strParam.substring( iIndex + 1 ), "UTF-8" ) );
            }
        }
        String strPath = ptrExchange.getRequestURI().getPath();
        ObjectNode ptrAnswer = null;
        int iStatus = 200;
        boolean bPlaces = strPath.equals( "/places/v1/discover/search/" );
        if ( !bPlaces && !strPath.equals( "/search/6.2/geocode.json" ) && !strPath.equals( "/search/6.2/reversegeocode.json" ) )
        {
            iStatus = 404;
        }
        else if ( isEmpty( mapParams.get( bPlaces ? "app_code" : "token" ) ) )
        {
            iStatus = 401;
        }
        else if ( bPlaces )
        {
            ptrAnswer = searchPlaces( mapParams.get( "q" ) );
        }
        else if ( strPath.equals( "/search/6.2/reversegeocode.json" ) )
        {
            ptrAnswer = reverseGeocode( mapParams.get( "prox" ) );
        }
        else
        {
            ptrAnswer = geocode( mapParams );
        }
        byte[] baBody = (ptrAnswer != null ? m_ptrMapper.writeValueAsString( ptrAnswer ) : "{}").getBytes( "UTF-8" );
        ptrExchange.getResponseHeaders().set( "Content-Type", "application/json; charset=UTF-8" );
        ptrExchange.sendResponseHeaders( iStatus, baBody.length );
        OutputStream ptrBody = ptrExchange.getResponseBody();
        ptrBody.write( baBody );
        ptrBody.close();
    }

    private static boolean isEmpty( String strValue )
    {
        return strValue == null || strValue.trim().isEmpty();
    }

    private static List<String> words( String strText )
    {
        List<String> listWords = new ArrayList<String>( Arrays.asList( strText.toLowerCase().split( "[^\\p{L}\\p{N}]+" ) ) );
        listWords.remove( "" );
        return listWords;
    }

    /**
     * True when every word of the text is a word of one of the address's columns.
     */
    private static boolean holdsWords( Map<String, String> mapAddress, String strText, String... straColumns )
    {
        List<String> listAddressWords = new ArrayList<String>();
        for ( String strColumn : straColumns )
        {
            listAddressWords.addAll( words( mapAddress.get( strColumn ) ) );
        }
        List<String> listWords = words( strText == null ? "" : strText );
        return !listWords.isEmpty() && listAddressWords.containsAll( listWords );
    }

    /**
     * Addresses that match every given field, or that hold every word of the search text.
     */
    private ObjectNode geocode( Map<String, String> mapParams )
    {
        ObjectNode ptrRoot = m_ptrMapper.createObjectNode();
        ArrayNode ptrResults = ptrRoot.putObject( "Response" ).putArray( "View" ).addObject().putArray( "Result" );
        String strSearchText = mapParams.get( "searchtext" );
        for ( Map<String, String> mapAddress : m_listAddresses )
        {
            boolean bMatch = true;
            boolean bHouseNumber;
            if ( strSearchText != null )
            {
                bMatch = holdsWords( mapAddress, strSearchText, "street", "houseNumber", "postalCode", "district", "city",
                        "county", "state", "country" );
                bHouseNumber = words( strSearchText ).contains( mapAddress.get( "houseNumber" ).toLowerCase() );
            }
            else
            {
                int iGiven = 0;
                for ( String[] straField : GEOCODE_FIELDS )
                {
                    String strValue = mapParams.get( straField[0] );
                    if ( !isEmpty( strValue ) )
                    {
                        iGiven++;
                        bMatch &= strValue.trim().equalsIgnoreCase( mapAddress.get( straField[1] ) );
                    }
                }
                bMatch &= iGiven > 0;
                bHouseNumber = !isEmpty( mapParams.get( "housenumber" ) );
            }
            if ( bMatch )
            {
                ObjectNode ptrResult = ptrResults.addObject();
                // Every match gets a relevance of 1.0 here, whereas the real geocoder scores each
                // result by how closely it fits the query.
                ptrResult.put( "Relevance", 1.0 );
                ptrResult.put( "MatchLevel", bHouseNumber ? "houseNumber" : "street" );
                ptrResult.put( "MatchType", "pointAddress" );
                putLocation( ptrResult, mapAddress );
            }
        }
        return ptrRoot;
    }

    /**
     * The nearest address within the radius of "lat,lon,radius", with its distance in meters.
     */
    private ObjectNode reverseGeocode( String strProx )
    {
        String[] straProx = strProx.split( "," );
        double dLat = Double.parseDouble( straProx[0] );
        double dLon = Double.parseDouble( straProx[1] );
        double dRadius = (straProx.length > 2) ? Double.parseDouble( straProx[2] ) : 100;
        Map<String, String> mapNearest = null;
        double dNearest = 0;
        for ( Map<String, String> mapAddress : m_listAddresses )
        {
            double dDistance = distance( dLat, dLon, Double.parseDouble( mapAddress.get( "lat" ) ),
                    Double.parseDouble( mapAddress.get( "lon" ) ) );
            if ( dDistance <= dRadius && (mapNearest == null || dDistance < dNearest) )
            {
                mapNearest = mapAddress;
                dNearest = dDistance;
            }
        }
        ObjectNode ptrRoot = m_ptrMapper.createObjectNode();
        ArrayNode ptrResults = ptrRoot.putObject( "Response" ).putArray( "View" ).addObject().putArray( "Result" );
        if ( mapNearest != null )
        {
            ObjectNode ptrResult = ptrResults.addObject();
            ptrResult.put( "Relevance", 1.0 );
            ptrResult.put( "Distance", Math.round( dNearest * 10 ) / 10.0 );
            ptrResult.put( "MatchLevel", "houseNumber" );
            putLocation( ptrResult, mapNearest );
        }
        return ptrRoot;
    }

    /**
     * Places whose name or address holds every word of the search text.
     */
    private ObjectNode searchPlaces( String strSearchText )
    {
        ObjectNode ptrRoot = m_ptrMapper.createObjectNode();
        ArrayNode ptrItems = ptrRoot.putObject( "results" ).putArray( "items" );
        for ( Map<String, String> mapAddress : m_listAddresses )
        {
            if ( holdsWords( mapAddress, strSearchText, "placeName", "street", "houseNumber", "postalCode", "city" ) )
            {
                ObjectNode ptrItem = ptrItems.addObject();
                ArrayNode ptrPosition = ptrItem.putArray( "position" );
                ptrPosition.add( Double.parseDouble( mapAddress.get( "lat" ) ) );
                ptrPosition.add( Double.parseDouble( mapAddress.get( "lon" ) ) );
                ptrItem.put( "title", mapAddress.get( "placeName" ) );
                ptrItem.put( "averageRating", Double.parseDouble( mapAddress.get( "rating" ) ) );
                ptrItem.putObject( "category" ).put( "id", mapAddress.get( "category" ) );
                ptrItem.put( "vicinity", mapAddress.get( "street" ) + " " + mapAddress.get( "houseNumber" ) + ", "
                        + mapAddress.get( "postalCode" ) + " " + mapAddress.get( "city" ) );
                ptrItem.put( "type", "urn:nlp-types:place" );
            }
        }
        return ptrRoot;
    }

    private static void putLocation( ObjectNode ptrResult, Map<String, String> mapAddress )
    {
        ObjectNode ptrLocation = ptrResult.putObject( "Location" );
        ptrLocation.put( "LocationType", "point" );
        ObjectNode ptrPosition = ptrLocation.putObject( "DisplayPosition" );
        ptrPosition.put( "Latitude", Double.parseDouble( mapAddress.get( "lat" ) ) );
        ptrPosition.put( "Longitude", Double.parseDouble( mapAddress.get( "lon" ) ) );
        ptrLocation.putArray( "NavigationPosition" ).add( ptrPosition );
        ObjectNode ptrAddress = ptrLocation.putObject( "Address" );
        ptrAddress.put( "Country", mapAddress.get( "country" ) );
        ptrAddress.put( "State", mapAddress.get( "state" ) );
        ptrAddress.put( "County", mapAddress.get( "county" ) );
        ptrAddress.put( "City", mapAddress.get( "city" ) );
        ptrAddress.put( "District", mapAddress.get( "district" ) );
        ptrAddress.put( "Street", mapAddress.get( "street" ) );
        ptrAddress.put( "HouseNumber", mapAddress.get( "houseNumber" ) );
        ptrAddress.put( "PostalCode", mapAddress.get( "postalCode" ) );
        ObjectNode ptrMapReference = ptrLocation.putObject( "MapReference" );
        ptrMapReference.put( "ReferenceId", mapAddress.get( "linkId" ) );
        ptrMapReference.put( "SideOfStreet", mapAddress.get( "sideOfStreet" ) );
        // Every result reports the same fixed map version, instead of the version of the map data
        // that the real service answers from.
        ptrMapReference.put( "MapVersion", MAP_VERSION );
    }

    /**
     * Great circle distance in meters.
     */
    private static double distance( double dLat1, double dLon1, double dLat2, double dLon2 )
    {
        double dLatRad = Math.toRadians( dLat2 - dLat1 );
        double dLonRad = Math.toRadians( dLon2 - dLon1 );
        double dA = Math.sin( dLatRad / 2 ) * Math.sin( dLatRad / 2 ) + Math.cos( Math.toRadians( dLat1 ) )
                * Math.cos( Math.toRadians( dLat2 ) ) * Math.sin( dLonRad / 2 ) * Math.sin( dLonRad / 2 );
        return 6371000 * 2 * Math.atan2( Math.sqrt( dA ), Math.sqrt( 1 - dA ) );
    }
}
