/*
 * Keeps a read state from 1 to 3 for each user JID and tells registered listeners whenever a state
 * is stored through updateContactReadState. The state map is static, so every instance sees the
 * same states, while each instance keeps its own listener list. Listeners run inside the
 * synchronized update, while the instance lock is held.
 */
package com.calvotec.android.sms;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactStateList {
    private final static String TAG="ContactStateList";
    private List<ContactStateChangedListener> listeners = new ArrayList<ContactStateChangedListener>();
    private static final Map<String,Integer> userStates = new HashMap<String, Integer>();
    private EntityListManager manager;

    ContactStateList(EntityListManager elm){
        this.manager = elm;
    }

    void setManager(EntityListManager elm){
        this.manager = elm;
    }

    public synchronized int getContactReadState(String userJID){
        Integer state = userStates.get(userJID);
        if(state == null){
            // An unknown user is recorded as 3, which also notifies listeners on this first
            // lookup.
            state = Integer.valueOf(3);
            updateContactReadState(userJID, state);
        }
        return state;
    }

    synchronized void invalidAllUserState(){
        // Only overwrites values of existing keys, so calling put while iterating the key set is
        // allowed; listeners are not notified here.
        Set<String> users = userStates.keySet();
        Iterator<String> it = users.iterator();
        while (it.hasNext()) {
            userStates.put(it.next(), Integer.valueOf(3));
        }
    }

    synchronized void updateContactReadState(String user, int state)
    {
        if ((state < 1) || (state > 3)) {
            throw new IllegalArgumentException("Parameter state[" + state + "] incorrect");
        }

        Log.i(TAG, "message read state change :"+state);

        userStates.put(user, Integer.valueOf(state));
        notifyContactStateChanged(user, state);
    }


    private void notifyContactStateChanged(String userJID, int state){
        Log.i(TAG, "listener's size="+listeners.size());
        for (ContactStateChangedListener listener : listeners) {
            Log.i(TAG, "notify listener....");
            listener.onContactStateChanged(userJID, state);
        }
    }

    public synchronized void addContactStateChangedListener(ContactStateChangedListener listener) {
        // Duplicate registrations are ignored, judged by the listener's equals.
        if(!listeners.contains(listener)){
            listeners.add(listener);
        }
    }

    public static abstract interface ContactStateChangedListener {
        public abstract void onContactStateChanged(String paramString, int paramInt);
    }

}
