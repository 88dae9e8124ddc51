/*
 * Orders version strings of the form major.minor.patch or "desenvolvimento", each followed by "b"
 * and a build number. The result is negative, zero or positive, as a Comparator would return it.
 */
package com.meldaria.util;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ComparationUtils {
	
	/**
	 * If either string fails to match the whole pattern, IllegalArgumentException is thrown. A
	 * "desenvolvimento" version ranks above any numbered one, and two such versions compare by
	 * build. Otherwise major, minor, patch and build are compared in turn. Example: "1.2.10b3" vs
	 * "1.2.9b7" has equal major and minor, and patch gives 10 - 9 = 1, so the result is positive.
	 */
	public static int compareSkwVersion(String version1,String version2){
    	Pattern regExp = Pattern.compile("((\\d+)\\.(\\d+)\\.(\\d+)|desenvolvimento)b(\\d+)"); 
    	Matcher matchVersion1 = regExp.matcher(version1);
    	Matcher matchVersion2 = regExp.matcher(version2);
    	if(matchVersion1.matches() && matchVersion2.matches()){
    		String fullVersion1 = matchVersion1.group(1);
    		String fullVersion2 = matchVersion2.group(1);
    		String buildNumber1 = matchVersion1.group(5);
    		String buildNumber2 = matchVersion2.group(5);
    		boolean ehDesenvolvimento1 = "desenvolvimento".equals(fullVersion1);
    		boolean ehDesenvolvimento2 = "desenvolvimento".equals(fullVersion2);
    		
    		// A null group counts as 0. The result is the difference of the values, not just its
    		// sign.
    		Comparator<String> comp = new Comparator<String>() {
    			public int compare(String valor1,String valor2){
    				int intValue1 = 0;
    				int intValue2 = 0;
    				if(valor1 != null) {
    					intValue1 = Integer.parseInt(valor1); 
    				}
    				if(valor2 != null) {
    					intValue2 = Integer.parseInt(valor2);
    				}
    				return intValue1- intValue2;
    			}
    		}; 
    		
    		int result = 0;
    		if(ehDesenvolvimento1 && ehDesenvolvimento2) {
    			result = comp.compare(buildNumber1, buildNumber2);
    		} else if (ehDesenvolvimento1 && !ehDesenvolvimento2) {
    			result = 1;
    		} else if (!ehDesenvolvimento1 && ehDesenvolvimento2) {
    			result = -1;
    		} else  if ((result = comp.compare(matchVersion1.group(2),matchVersion2.group(2))) == 0){
    			if((result = comp.compare(matchVersion1.group(3),matchVersion2.group(3))) == 0) {
    				if((result = comp.compare(matchVersion1.group(4),matchVersion2.group(4))) == 0) {
    					result = comp.compare(buildNumber1,buildNumber2);
    				}
    			}
    		} //end if
    		
    		return result;
    	} //end if
    	throw new IllegalArgumentException("Não é possível comparar as versões '"+version1+"' e '"+version2+"'");
    }  //end compareSkwVersion
}
