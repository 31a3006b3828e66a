/*
 * Caches entities in a map keyed by entity JID and serves them in sorted order, rebuilding the
 * sorted list lazily. Every change to the map clears the sorted flag, so the next
 * getOrderedEntitys call copies the values and sorts them by the entities' natural ordering.
 */
package com.calvotec.android.sms;

import com.calvotec.android.domain.Entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class EntityList<T extends Entity> {
    HashMap<String, T> mContactsCache = new HashMap<String, T>();
    private ArrayList<T> sortedList;
    private boolean sorted = false;
    private String groupName;

    public synchronized String getGroupName() {
        return groupName;
    }

    public synchronized void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public synchronized void addAllEntity(List<? extends Entity> entitys){
        for (int i = 0;i< entitys.size();i++){
            Entity entity = entitys.get(i);
            addEntity((T)entity);
        }
    }

    public synchronized void addEntity(T entity){
        // The first entity stored for a JID is kept; later ones with the same JID are ignored and
        // leave the sort flag untouched.
        if(!this.containsEntity(entity.getEntityJID())){
            this.sorted = false;
            mContactsCache.put(entity.getEntityJID(), entity);
        }
    }

    public synchronized T getEntity(String entityJID){
        return mContactsCache.get(entityJID);
    }

    public synchronized List<T> getOrderedEntitys(){
        if(!sorted){
            sortedList = new ArrayList<T>(mContactsCache.values());
            Collections.sort(sortedList);
            sorted = true;
        }
        // Returns the cached list itself, so callers share it until the next change forces a new
        // copy.
        return sortedList;
    }

    public boolean containsEntity(String entityJID){
        return mContactsCache.containsKey(entityJID);
    }


    public synchronized Entity deleteFromCache(String entityId) {
        this.sorted = false;
        Entity entity = mContactsCache.remove(entityId);

        return entity;
    }

    public int size() {
        return mContactsCache.size();
    }

    public synchronized void removeAllEntities(){
        this.sorted = false;
        mContactsCache.clear();
    }

}
