/*
 * Read-only access to version, revision, branch and build identifiers.
 */
package net.belnetec.androidsdk.version;

public interface VersionInfo {
    String getVersion();
    String getRevision();
    String getBranch();
    String getBuild();

    @Override
    String toString();
}
