/*
 * Reports whether ZGROUPANCILLARY has a row for the given id; zero or negative ids never match.
 */
package com.velbevik.model;

import com.velbevik.dao.Database;

@SuppressWarnings("WeakerAccess")
public final class GroupAncillary {

    public static boolean hasGroupAncillary(int groupAncillaryId, Database db) {
        return db.exists("ZGROUPANCILLARY",
                "ZGROUPID>0 and ZGROUPID= " + groupAncillaryId, (String[]) null);
    }

}
