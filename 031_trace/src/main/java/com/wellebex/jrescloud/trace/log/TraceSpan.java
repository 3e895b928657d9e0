/*
 * Adds a server path and a raw JSON package to the inherited span fields; TraceLog writes
 * serverPath as the last info field and appends myPackage unquoted.
 */
package com.wellebex.jrescloud.trace.log;

@Deprecated
public class TraceSpan extends AbstractSpan {

    private String serverPath;
    private String myPackage;

    public String getServerPath() {
        return serverPath;
    }

    public void setServerPath(String serverPath) {
        this.serverPath = serverPath;
    }

    public String getMyPackage() {
        return myPackage;
    }

    public void setMyPackage(String myPackage) {
        this.myPackage = myPackage;
    }
}
