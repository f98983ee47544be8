/*
 * Returns fixed version, revision, branch and build strings, and formats them once into a cached
 * display string.
 */
package net.belnetec.androidsdk.version;

public class VersionInfoImpl implements VersionInfo {
    private String _string;
    private String _version = "1.5.0.1183";
    private String _revision = "1.5.0-1183-gc288582";
    private String _branch = "develop";
    private String _build = "251";

    public String getVersion() {
        return _version;
    }

    public String getRevision() {
        return _revision;
    }

    public String getBranch() {
        return _branch;
    }

    public String getBuild() {
        return _build;
    }

    @Override
    public String toString() {
        // Built on the first call and reused afterwards: revision, a space, branch, then ".b" plus
        // the build when it is non-empty. For example, revision R, branch B and build 7 give "R
        // B.b7".
        if (_string == null) {
            _string = String.format("%s %s%s", getRevision(), getBranch(), getBuild().length() > 0 ? ".b" + getBuild() : "");
        }
        return _string;
    }
}
