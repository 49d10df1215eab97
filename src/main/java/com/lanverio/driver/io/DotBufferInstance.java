/*
 * Holds one process-wide Boolean flag in an eagerly created singleton; callers read and replace it
 * through getInstance, with no synchronization.
 */
package com.lanverio.driver.io;

public class DotBufferInstance {
    private final static DotBufferInstance instance = new DotBufferInstance();

    public static DotBufferInstance getInstance(){
        return instance;
    }

    private Boolean dotBuffer = false;
    public void setDotBuffer(Boolean dotBuffer){
        this.dotBuffer = dotBuffer;
    }

    private DotBufferInstance(){
    }

    public Boolean getDotBuffer(){
        return this.dotBuffer;
    }

}
