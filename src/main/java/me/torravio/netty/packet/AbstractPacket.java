/*
 * Serializable base for the packets here. It carries an admin-only flag that starts false, and
 * subclasses may set it.
 */
package me.torravio.netty.packet;

import java.io.Serializable;

public class AbstractPacket implements Serializable {

    private boolean adminOnly;

    public boolean isAdminOnly() {
        return adminOnly;
    }

    public void setAdminOnly(boolean adminOnly) {
        this.adminOnly = adminOnly;
    }
}
