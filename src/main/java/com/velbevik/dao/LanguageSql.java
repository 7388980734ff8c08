/*
 * Shared column lists and SQL helpers for the queries that read descriptions and currencies.
 */
package com.velbevik.dao;

/**
 * Column lists and SQL pieces of the language-aware queries.
 */
public final class LanguageSql {
    // The order that ArticleDescription.fromCursor reads: row, article, super article, language, html, subject, link.
    public static final String[] DESCRIPTION_COLUMNS = {
            "ZDESCRIPTION.Z_PK",
            "ZDESCRIPTION.ZARTICLE",
            "(SELECT ZARTICLE.ZSUPERARTICLE FROM ZARTICLE WHERE ZARTICLE.ZIDMTRIP = ZDESCRIPTION.ZARTICLE)",
            "ZDESCRIPTION.ZLANGUAGE",
            "ZDESCRIPTION.ZTEXTHTML",
            "ZDESCRIPTION.ZSUBJECT",
            "ZDESCRIPTION.ZEXTERNALLINK"};

    /**
     * The column order of ZCURRENCY without Z_PK, with ZIDMTRIP moved last.
     */
    public static final String[] CURRENCY_COLUMNS = {"ZNAME", "ZLONGNAME", "ZSYMBOL", "ZRATE", "ZIDMTRIP"};

    public static String coalesce(String... expressions) {
        // Example: coalesce("a", "b") gives coalesce(a, b), the first of them that is not NULL.
        return "coalesce(" + String.join(", ", expressions) + ")";
    }
}
