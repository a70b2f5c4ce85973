/*
 * Keeps running counts of store operations; each increment method is synchronized on the instance,
 * so increments from several threads are not lost.
 */
package org.jalnovio;

public class LevelDBStats {

    public long putAction;
    public long dumpAction;
    public long dumpItem;
    public long getAction;
    public long deleteAction;
    public long currentCached;

    public LevelDBStats() {
        this.putAction = 0;
        this.dumpAction = 0;
        this.dumpItem = 0;
        this.getAction = 0;
        this.deleteAction = 0;
        this.currentCached = 0;
    }
    
    public synchronized void increPut(){
        putAction++;
    }
    
    public synchronized void increDump(){
        dumpAction++;
    }
    
    /**
     * Adds a batch size rather than one, so dumpItem counts items while dumpAction counts dump
     * calls.
     */
    public synchronized void increDumpItem(int number){
        dumpItem+=number;
    }
    
    public synchronized void increGet(){
        getAction++;
    }
    
    public synchronized void increDelete(){
        deleteAction++;
    }
}
