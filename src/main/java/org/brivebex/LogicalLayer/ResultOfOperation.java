/*
 * Pairs a success flag with an arbitrary result object so one return value carries both. The
 * no-argument constructor means failure with no object.
 */
package org.brivebex.LogicalLayer;

public class ResultOfOperation{

	private boolean isResult;
	private Object resObj;

	public ResultOfOperation(boolean InitResult,Object InitObject){
		this.isResult=InitResult;
		this.resObj=InitObject;
	}

	public ResultOfOperation(){
		this.isResult=false;
		this.resObj=null;
	}

	public void setIsSuccessful(boolean inSucc){
		this.isResult=inSucc;
	}

	public void setOperationResult(Object inObj){
		this.resObj=inObj;
	}

	public boolean isSuccessful(){
		return this.isResult;
	}

	public Object getOperationResult(){
		return this.resObj;
	}


}
