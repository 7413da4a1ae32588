/*
 * Holds the result of device security checks: four public failure flags and two public lists of
 * names, which callers set and read directly. equals and hashCode compare all six fields by value,
 * and two null lists count as equal. toString prints every field. Because the fields are public
 * and mutable, changing one after the object is stored in a hash-based collection changes its hash
 * code.
 */
package com.obmelia.drmagent.v2;

import java.util.List;

/**
 * The <code>SecureDeviceResult</code> object provides details about the
 * security of a device.
 */
public class SecureDeviceResult {

    /**
     * Like the three flags below, this defaults to false, so a new instance reports no failed
     * checks until a caller sets them.
     */
    public boolean propertyCheckFailed;

    public boolean fileSystemCheckFailed;

    public boolean executableCheckFailed;

    public boolean directoryPermissionCheckFailed;

    /**
     * A list of java packages which were found to be blacklisted on the device.
     */
    public List<String> blackListedJavaPackages;

    /**
     * A list of installed applications which were found to be blacklisted on
     * the device.
     */
    public List<String> blackListedInstalledApplications;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SecureDeviceResult)) {
            return false;
        }

        SecureDeviceResult that = (SecureDeviceResult) o;

        if (propertyCheckFailed != that.propertyCheckFailed) {
            return false;
        }
        if (fileSystemCheckFailed != that.fileSystemCheckFailed) {
            return false;
        }
        if (executableCheckFailed != that.executableCheckFailed) {
            return false;
        }
        if (directoryPermissionCheckFailed != that.directoryPermissionCheckFailed) {
            return false;
        }
        // Lists compare element by element in order, so the same names in a different order are
        // not equal.
        if (blackListedJavaPackages != null ? !blackListedJavaPackages
                .equals(that.blackListedJavaPackages)
                : that.blackListedJavaPackages != null) {
            return false;
        }
        return !(blackListedInstalledApplications != null ? !blackListedInstalledApplications
                .equals(that.blackListedInstalledApplications)
                : that.blackListedInstalledApplications != null);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Example: with only fileSystemCheckFailed true and both lists null, the steps give 0, 1,
        // 31, 961, 29791 and finally 923521.
        int result = (propertyCheckFailed ? 1 : 0);
        result = 31 * result + (fileSystemCheckFailed ? 1 : 0);
        result = 31 * result + (executableCheckFailed ? 1 : 0);
        result = 31 * result + (directoryPermissionCheckFailed ? 1 : 0);
        result = 31 * result
                + (blackListedJavaPackages != null ? blackListedJavaPackages
                        .hashCode() : 0);
        result = 31
                * result
                + (blackListedInstalledApplications != null ? blackListedInstalledApplications
                        .hashCode() : 0);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Prints the installed applications first, then the four flags, then the Java packages;
        // each label carries an m prefix.
        return "SecureDeviceResult{" + "mBlackListedInstalledApplications="
                + blackListedInstalledApplications + ", mPropertyCheckFailed="
                + propertyCheckFailed + ", mFileSystemCheckFailed="
                + fileSystemCheckFailed + ", mExecutableCheckFailed="
                + executableCheckFailed
                + ", mDirectoryPermissionCheckFailed="
                + directoryPermissionCheckFailed
                + ", mBlackListedJavaPackages=" + blackListedJavaPackages + '}';
    }
}
