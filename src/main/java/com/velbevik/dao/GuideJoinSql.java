/*
 * Gives article queries a LEFT JOIN that keeps articles lacking a description in that language,
 * with their description columns NULL.
 */
package com.velbevik.dao;

public final class GuideJoinSql {

    // Brings each ZARTICLE row its description in the LANGUAGE that the query has joined.
    public static String guideJoins() {
        return " LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.ZARTICLE = ZARTICLE.ZIDMTRIP AND ZDESCRIPTION.ZLANGUAGE = LANGUAGE.ZCODE ";
    }
}
