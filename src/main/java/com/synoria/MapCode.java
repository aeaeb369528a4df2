/*
 * Maps a short lowercase text key to an integer code using one chain of exact, case-sensitive
 * string comparisons. It returns -1 when no key matches.
 */
package com.synoria;

public final class MapCode 
{ 
	/**
	 * The comparisons run in order from the top, so the first matching branch decides the result.
	 * A key near the end is compared against every earlier key first, and the cost grows with the
	 * chain.
	 */
	public static int getAPKMapCode(String cmdLineParam )
	{
		// The call is made on the parameter itself, so a null key throws NullPointerException
		// instead of returning -1. Upper-case or padded keys, such as "EU" or " eu", match
		// nothing.
		if( cmdLineParam.equals( "eu" ) )
        {
        	// Codes are not unique per key: for example, "es" and "ib" both return 144, so a code
        	// cannot be mapped back to a single key.
        	return 1;
        }
		else if( cmdLineParam.equals( "na" ) )
        {
        	return 2;
        }
		else if( cmdLineParam.equals( "la" ) )
        {
        	return 4;
        }
		else if( cmdLineParam.equals( "cn" ) )
        {
        	return 301;
        }
		else if( cmdLineParam.equals( "fra" ) )
        {
        	return 116;
        }
		else if( cmdLineParam.equals( "de" ) )
        {
        	return 118;
        }
		else if( cmdLineParam.equals( "es" ) )
        {
        	return 144;
        }
		else if( cmdLineParam.equals( "pt" ) )
        {
        	return 145;
        }
		else if( cmdLineParam.equals( "it" ) )
        {
        	return 123;
        }
		else if( cmdLineParam.equals( "uk" ) )
        {
        	return 149;
        }
		else if( cmdLineParam.equals( "nl" ) )
        {
        	return 107;
        }
		else if( cmdLineParam.equals( "se" ) )
        {
        	return 113;
        }
		else if( cmdLineParam.equals( "br" ) )
        {
        	return 401;
        }
		else if( cmdLineParam.equals( "mx" ) )
        {
        	return 203;
        }
		else if( cmdLineParam.equals( "wus" ) )
        {
        	return 201999;
        }
		else if( cmdLineParam.equals( "cus" ) )
        {
        	return 201998;
        }
		else if( cmdLineParam.equals( "eus" ) )
        {
        	return 201997;
        }
		else if( cmdLineParam.equals( "ca" ) )
        {
        	return 202;
        }
		else if( cmdLineParam.equals( "wd" ) )
        {
        	// Zero is a real result for this key, so callers must test for -1, not for zero or for
        	// a positive value, to detect an unknown key.
        	return 0;
        }
		else if( cmdLineParam.equals( "ib" ) )
        {
			// This repeats the code returned for "es" further up.
			return 144;
        }
		else if( cmdLineParam.equals( "in" ) )
        {
			return 302;
        }
		else if( cmdLineParam.equals( "th" ) )
		{
			return 306;
		}  
		else if( cmdLineParam.equals( "ph" ) )
		{
			return 314;
		}
		else if( cmdLineParam.equals( "id" ) )
		{
			return 303;
		}
		else if( cmdLineParam.equals( "lk" ) )
		{
			return 313;
		}
		else if( cmdLineParam.equals( "ae" ) )
		{
			return 711;
		}
		else if( cmdLineParam.equals( "my" ) )
		{
			return 304;
		}
		else if( cmdLineParam.equals( "np" ) )
		{
			return 312;
		}
		else if( cmdLineParam.equals( "mv" ) )
		{
			return 311;
		}
		else if( cmdLineParam.equals( "tw" ) )
		{
			return 307;
		}
		else if( cmdLineParam.equals( "sa" ) )
		{
			return 708;
		}
		else if( cmdLineParam.equals( "eg" ) )
		{
			return 521;
		}
		else if( cmdLineParam.equals( "za" ) )
		{
			return 502;
		}
		else if( cmdLineParam.equals( "ma" ) )
		{
			return 501;
		}
		else if( cmdLineParam.equals( "ar" ) )
		{
			return 402;
		}
		else if( cmdLineParam.equals( "sg" ) )
		{
			return 305;
		}
		else if( cmdLineParam.equals( "rom" ) )//city map
		{
			// Values here can run to six digits, so the result needs the full int range and cannot
			// be stored in a short.
			return 123001;
		}
		else if( cmdLineParam.equals( "par" ) )
		{
			return 116001;
		}
		else if( cmdLineParam.equals( "ber" ) )
		{
			return 118001;
		}
		else if( cmdLineParam.equals( "lon" ) )
		{
			return 149001;
		}
		else if( cmdLineParam.equals( "ist" ) )
		{
			return 188;
		}
		else if( cmdLineParam.equals( "bar" ) )
		{
			return 144001;
		}
		else if( cmdLineParam.equals( "stp" ) )
		{
			return 170001;
		}
		else if( cmdLineParam.equals( "ney" ) )
		{
			return 201001;
		}
		else if( cmdLineParam.equals( "los" ) )
		{
			return 201002;
		}
		else if( cmdLineParam.equals( "las" ) )
		{
			return 201003;
		}
		else if( cmdLineParam.equals( "san" ) )
		{
			return 201004;
		}
		else if( cmdLineParam.equals( "haw" ) )
		{
			return 201005;
		}
		else if( cmdLineParam.equals( "chi" ) )
		{
			return 201006;
		}
		else if( cmdLineParam.equals( "rio" ) )
		{
			return 401001;
		}
		else if( cmdLineParam.equals( "syd" ) )
		{
			return 601;
		}
		else if( cmdLineParam.equals( "que" ) )
		{
			return 602;
		}
		else if( cmdLineParam.equals( "vie" ) )
		{
			return 161;
		}
		else if( cmdLineParam.equals( "pra" ) )
		{ 
			return 151;
		}
		else if( cmdLineParam.equals( "ams" ) )
		{ 
			return 107001;
		}
		else if( cmdLineParam.equals( "vn" ) )
		{
			return 315;
		}
		else if( cmdLineParam.equals( "bn" ) )
		{
			return 308;
		}
		else if( cmdLineParam.equals( "del" ) )//New Delhi
		{
			return 302001;
		}
		else if( cmdLineParam.equals( "bom" ) )//Bombay
		{
			return 302002;
		}
		
		else if( cmdLineParam.equals( "weu" ) )//West Europe
		{
			return 1001;
		}
		else if( cmdLineParam.equals( "eeu" ) )//East Europe
		{
			return 1002;
		}
		else if( cmdLineParam.equals( "nas" ) )//North America and Carrabean sea
		{
			return 3001;
		}
		else if( cmdLineParam.equals( "sas" ) )//South America
		{
			return 996;
		}
		else if( cmdLineParam.equals( "afm" ) )//Africa and Middle East
		{
			return 999;
		}
		else if( cmdLineParam.equals( "eam" ) )//Eastern Asian and Malay
		{
			return 998;
		}
		else if( cmdLineParam.equals( "am" ) )//Asia and Malay
		{
			return 997;
		}
		else if( cmdLineParam.equals( "as" ) )//Asia
		{
			return 3;
		}
		else if( cmdLineParam.equals( "gr" ) )
		{
			return 119;
		}
		else if( cmdLineParam.equals( "ru" ) )//russia
		{
			return 170;
		}
		else if( cmdLineParam.equals( "ng" ) )//nigeria
		{
			return 505;
		}
		else if( cmdLineParam.equals( "co" ) )//colombia
		{
			return 406;
		}
		else if( cmdLineParam.equals( "vn" ) )//vietnam
		{
			return 315;
		}
		
		else if( cmdLineParam.equals( "sea" ) )//Asia without china and indian
		{
			return 3002;
		}
		else if( cmdLineParam.equals( "oc" ) )//Oceania
		{
			return 6;
		}
		else if( cmdLineParam.equals( "ceu" ) )//Central Europe
		{
			return 1003;
		}
		else if( cmdLineParam.equals( "pe" ) )//Peru
		{
			return 410;
		}
		else if( cmdLineParam.equals( "bo" ) )//Bolivia
		{
			return 428;
		}
		else if( cmdLineParam.equals( "cl" ) )//Chile
		{
			return 404;
		}
		
		else if( cmdLineParam.equals( "cu" ) )//Cuba
		{
			return 432;
		}
		else if( cmdLineParam.equals( "ec" ) )//Ecuador
		{
			return 424;
		}
		else if( cmdLineParam.equals( "bs" ) )//Bahamas
		{
			return 414;
		}
		else if( cmdLineParam.equals( "ve" ) )//Venezuela
		{
			return 412;
		}
		else if( cmdLineParam.equals( "sao" ) )
		{
			return 401002;
		}
		
		else if( cmdLineParam.equals( "mex" ) )
		{
			return 203001;
		}
		
		else if( cmdLineParam.equals( "mos" ) )
		{
			return 170002;
		}
		else if( cmdLineParam.equals( "ke" ) )
		{
			return 504;
		}
		else if( cmdLineParam.equals( "ch" ) )
		{
			return 198;
		}		
		else if( cmdLineParam.equals( "saf" ) )
		{
			return 5001;
		}
		else if( cmdLineParam.equals( "hk" ) )
		{
			return 301001;
		}
		else if( cmdLineParam.equals( "mo" ) )
		{
			return 301002;
		}
		else if( cmdLineParam.equals( "pek" ) )
		{
			return 301003;
		}
		else if( cmdLineParam.equals( "sha" ) )
		{
			return 301004;
		}
		else if( cmdLineParam.equals( "nkg" ) )
		{
			return 301005;
		}
		else if( cmdLineParam.equals( "hgh" ) )
		{
			return 301006;
		}
		else if( cmdLineParam.equals( "sia" ) )
		{
			return 301007;
		}
		else if( cmdLineParam.equals( "ctu" ) )
		{
			return 301008;
		}
		else if( cmdLineParam.equals( "suz" ) )
		{
			return 301009;
		}
		else if( cmdLineParam.equals( "xmn" ) )
		{
			return 301010;
		}
		else if( cmdLineParam.equals( "lij" ) )
		{
			return 301011;
		}
		else if( cmdLineParam.equals( "syx" ) )
		{
			return 301012;
		}
		else if( cmdLineParam.equals( "wuh" ) )
		{
			return 301013;
		}
		else if( cmdLineParam.equals( "hua" ) )
		{
			return 301014;
		}
		else if( cmdLineParam.equals( "wuz" ) )
		{
			return 301015;
		}
		else if( cmdLineParam.equals( "kwl" ) )
		{
			return 301016;
		}
		else if( cmdLineParam.equals( "brw" ) )
		{
			return 401003;
		}
	    // Reached only when no comparison above matched, including for the empty string.
	    return -1;
    }
}
