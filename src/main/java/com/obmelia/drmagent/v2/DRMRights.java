package com.obmelia.drmagent.v2;

import java.util.Date;

/**
 * DRMRights describes the validity of the given rights for a specific content
 * to a specific moment in time.
 */
public class DRMRights {
    public enum DRMRightsType {

        /**
         * Rights are available of given permission type.
         */
        VALID,

        /**
         * Rights are not available at all.
         */
        NO_RIGHTS,

        /**
         * Rights are available but not valid yet.
         */
        RIGHTS_IN_FUTURE,

        /**
         * Rights have expired.
         */
        EXPIRED,

        /**
         * System time is not trustworthy.
         */
        UNTRUSTED_TIME,

        /**
         * Rights are available but they are on demand, i.e. they need to be fetched first.
         */
        RIGHTS_ON_DEMAND,

        /**
         * The cause of rights being unavailable is unknown.
         */
        UNKNOWN

    }

    private DRMRightsType rightsType;

    private Date startDate, expiryDate;

    /**
     * Both dates stay null, so getExpiryDate() returns null for rights built here.
     */
    public DRMRights(DRMRightsType rType) {
        this.rightsType = rType;
    }

    /**
     * The Date objects are stored without copying. Changing one through the caller's reference
     * also changes what getExpiryDate() reports.
     */
    public DRMRights(DRMRightsType rType, Date startDate, Date expiryDate) {
        this.rightsType = rType;
        this.expiryDate = expiryDate;
        this.startDate = startDate;
    }

    /**
     * Returns the expiry date of rights.
     *
     * @return the date when rights expire, can be null.
     */
    public final Date getExpiryDate() {
        // The stored Date is returned as is, so a caller that mutates it changes this object's
        // expiry. It may be null.
        return this.expiryDate;
    }

    /**
     * Returns the type of rights for the given permission and content.
     *
     * @return the type of rights.
     */
    public final DRMRights.DRMRightsType getRightsType() {
        return this.rightsType;
    }
}
