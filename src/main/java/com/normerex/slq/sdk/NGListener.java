/*
 * Callback base in which onSuccess is required and the other hooks do nothing unless overridden.
 */
package com.normerex.slq.sdk;

public abstract class NGListener{ 
	
	public abstract void onSuccess(String data);
	public void onProcess(String data){
		
	}
	public void onFail(String data){
		
	}
	public void onDismiss(){
		
	}

}
