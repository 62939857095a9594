/*
 * Static check of whether a class name begins with any prefix in a set; an empty set gives false.
 */
package com.sg.lorsavan.lang.utils;

import java.util.Set;

public final class StringUtils {

    private StringUtils(){
    }

    public static boolean matchPackages(String className, Set<String> packages){
        for (String name : packages) {
            if (className.startsWith(name)) {
                return true;
            }
        }
        return false;
    }
}
