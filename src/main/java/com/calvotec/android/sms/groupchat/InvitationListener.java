package com.calvotec.android.sms.groupchat;

/**
 * A listener that is fired anytime a GroupChat invitation is received.<p>
 */
public interface InvitationListener {

    /**
     * Called when a group chat invitation is received. The invitation has the room the user
     * is being invited to join, who sent the invitation, and the invitation reason.
     * @param invitation the received invitation
     */
    public void onGroupInvitation(Invitation invitation);
}
