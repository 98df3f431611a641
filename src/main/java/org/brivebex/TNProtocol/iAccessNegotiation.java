package org.brivebex.TNProtocol;

import java.util.Vector;

import javax.net.ssl.SSLSocket;

import org.brivebex.CredentialManager.CredentialsConfig;
import org.brivebex.CredentialManager.UserProfile;
import org.brivebex.LogicalLayer.BasicAccessControlAlgorithm;
import org.brivebex.LogicalLayer.ResultOfOperation;

//-----------------------------------------------------------------
//iAccessNegotiation
//-----------------------------------------------------------------
public class iAccessNegotiation extends Thread
{
	//Access decision results
	public static final int grant=1;
	public static final int deny=0;
    public static final int notReady=-1;
    private int Result=notReady;
    private boolean IsSuspended=false;
    private TRequest Request;
    private TSessionInfo SessionInfo;
    private SSLSocket SocketWaitingResult;
    private Vector SuspendedThreads; 
    private long InteractionCounter=0;
    
    private BasicAccessControlAlgorithm ObjBasicAccessControlAlgorithm = new BasicAccessControlAlgorithm ();
    //-----------------------------------------------------------------
    //getCounter()
    //-----------------------------------------------------------------
    public long getCounter()
    {
    	return InteractionCounter;
    }
    
    //-----------------------------------------------------------------
    //TRequestThread
    //-----------------------------------------------------------------
    private class TRequestThread implements Runnable
    {
	    //Variables
	    private TRequest Request;
	    private int Result=deny;
	    
	    //Creates TRequestThread
        public TRequestThread(TRequest Request,ThreadGroup threadgroup)
        {
            this.Request=Request;
            // InteractionCounter here belongs to the outer negotiation and is appended to the
            // thread name.
            Thread thread = new Thread(threadgroup,this,"CR: "+Request.SessionID+" "+Request.ServiceRequest+InteractionCounter);
            thread.start();
        }

        public TRequestThread(TRequest Request)
        {
            this.Request=Request;
            run();
        }

        //Runs TRequestThread.
        public void run()
        {
            try
            {
                //Gets the response from JBOSS
            	boolean flIsAnyValueRequest=false;
            	String newResult=null;
            	try
            	{
            		newResult=JBOSS.sendRequestSSL(Request,SocketWaitingResult.getInetAddress());
                }
            	catch(Exception e)
            	{
            		Result = deny;
            		newResult=null;
                	iAccessDispatcher.logger.logp(java.util.logging.Level.WARNING,"TRequestThread","run","Thread: "+Thread.currentThread().getName()+"; EXCEPTION: "+e.toString()); 
                }

                if(newResult!=null)
				{
					//Saving appropriate parts of credentials that are in the context of a session. 
					if(newResult.length()>"grant".length())
       				{
       					((TSessionInfo) iAccessDispatcher.SessionInfoTable.get(Request.SessionID)).UpdateCP(newResult.substring("grant".length()));
       					flIsAnyValueRequest=true;
       				}
					
		            //Saving grant credential into CP.
	                ((TSessionInfo) iAccessDispatcher.SessionInfoTable.get(Request.SessionID)).UpdateCP(Request.ServiceRequest);
        	        Result = grant;
       	        }
       	        else
       	        {
       	        	((TSessionInfo) iAccessDispatcher.SessionInfoTable.get(Request.SessionID)).UpdateCN(Request.ServiceRequest);
					Result = deny;
       	       	}

                if(iAccessDispatcher.OutPutStream!=null)
                {
                	String ResultText="notReady";
                    if (Result == deny) {ResultText="denied";}
                    if (Result == grant) {ResultText="granted";}

                	if(flIsAnyValueRequest)
                	{
                		iAccessDispatcher.OutPutStream.write(("<<<"+newResult.substring("grant".length())+"!"+"incoming credential response: "+ResultText+"}"+Request.SessionID).getBytes());
                	}
                	else
                	{
                		iAccessDispatcher.OutPutStream.write(("<<<"+Request.ServiceRequest+"!"+"incoming credential response: "+ResultText+"}"+Request.SessionID).getBytes());
                	}
                }
            }
            catch(Exception e)
            {
            	iAccessDispatcher.logger.logp(java.util.logging.Level.WARNING,"TRequestThread","run","Thread: "+Thread.currentThread().getName()+"; EXCEPTION: "+e.toString()); 
            }
        }
    }


	//-----------------------------------------------------------------
    //iAccessNegotiations
    //-----------------------------------------------------------------
    public iAccessNegotiation(TRequest Request,SSLSocket SocketWaitingResult)
    {
		//Creates new thread for negotiation.
        super(((TSessionInfo) iAccessDispatcher.SessionInfoTable.get(Request.SessionID)).TNThreadGroup,"TN: "+Request.SessionID+" "+Request.ServiceRequest+" "+iAccessDispatcher.InteractionCounter);
        // The counter is copied when the object is built, so a later change in the dispatcher does
        // not change getCounter().
        InteractionCounter=iAccessDispatcher.InteractionCounter;
        this.SocketWaitingResult = SocketWaitingResult;
        this.Request = Request;
        SuspendedThreads = new Vector();
        SessionInfo = (TSessionInfo) iAccessDispatcher.SessionInfoTable.get(Request.SessionID);
    }

    //---------------------------------------------------------------------------------------------------------------------
    //runNegotiations
    //---------------------------------------------------------------------------------------------------------------------
	//After iAccessDispatcher forks a new thread for negotiations, it runs the negotiations via this method. 
    //T (trust) negociation between iACCESS and client is initiated. iACCESS tries to accumulate negotiation strategy to access a specified resource. 
    //If there are any negociators currently under processing on the same resource request, resource request for a second times are suspended. 
    public void runNegotiations()
    {
    	start();
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    //run
    //---------------------------------------------------------------------------------------------------------------------

    //For a credential request, it is checked whether there is a thread that serves to the same credential request.
    //If the same request is currently served, the thread is suspended until that result is available, otherwise runTNProtocol() is called.
    //For a service request, runTNProtocol() is called directly.
    public void run()
    {
    	try
        {
    		//If the current request is a credential request, then it is checked whether there is a thread that serves to the same credential request.
    	    //If the same request is currently served, the thread is suspended, otherwise TN protocol is called.
            if (!Request.IsService)
            {
            	// The block counter goes up for every credential request; it comes down in the
            	// else branch, or in waitForResult once this thread starts waiting.
            	SessionInfo.IncreaseBlockCnegCounter(); // Counts forked thread in that session 

    			iAccessNegotiation threadInNeg=JoinToThread(Request.ServiceRequest);
                if (threadInNeg!=null)
    	        {
            		IsSuspended=true;
                	if(iAccessDispatcher.OutPutStream!=null)
    	            {
    	            	iAccessDispatcher.OutPutStream.write(("<<<"+Request.ServiceRequest+"!"+"incoming credential request: suspended"+"}"+Request.SessionID).getBytes());
    	            }
    	    		// The executor's result is reused as this thread's result; a notReady result
    	    		// after a timeout becomes deny, so runTNProtocol below is skipped.
    	    		Result=threadInNeg.waitForResult();
    	    		if (Result==notReady) Result=deny;
    	        }
    	        else
    	        {
    	    		IsSuspended=false;
    	    		SessionInfo.DecreaseBlockCnegCounter();
    	    		
    	        }
             }
            
            //No result taken from another thread, so the request is processed here
            if (Result==notReady)
            {
        		String requestType=null;
        		if(Request.IsService)
        			requestType="service";
        		else
        			requestType="credential";
            	if(iAccessDispatcher.OutPutStream!=null)
            	{
            		iAccessDispatcher.OutPutStream.write(("<<<"+Request.ServiceRequest+"!"+"incoming "+requestType+" request: processed"+"}"+Request.SessionID).getBytes());
            	}
            	
            	//Runs TN protocol and returns receives access decision
                Result = runTNProtocol();
            }
        }
        catch(Exception e)
        {
        	iAccessDispatcher.logger.logp(java.util.logging.Level.WARNING,"iAccessNegotiations","run/runNegotiations()","Thread: "+Thread.currentThread().getName()+"; EXCEPTION: "+e.toString());
        	Result=deny;
        }
        finally
        {
        	//Performs final jobs
            Finalize();
        }
	}

    //---------------------------------------------------------------------------------------------------------------------
    //runTNProtocol
    //---------------------------------------------------------------------------------------------------------------------
    //runs TN protocol and returns receives access decision
    public int runTNProtocol()
    {
        int Result=notReady; 
        Vector CM=new Vector(); 
        
        //---------------------------------------
    	//iAccess Policy Evaluation for a Service
    	//---------------------------------------
    	
        while (System.currentTimeMillis()<SessionInfo.GetValidNotAfter())
        {
            try
       		{	
            	//---------------------------------------
            	//Credential updates (CP)
            	//---------------------------------------
            	//Update credentials (CP) from UserProfile: with shared session credentials, those valid until the (possibly extended) session end, otherwise the credential of the SSL entity.
            	if(TSessionInfo.MultiSessionSharedCreds)
                {
            		long validNotAfter=SessionInfo.GetValidNotAfter();
            		long negStartTime=SessionInfo.negStartTime;

            		// If the session end is later than negStartTime plus the session time limit,
            		// credentials valid up to that end are used; otherwise the dynamic extension
            		// is added to the lookup time.
            		if(negStartTime+TSessionInfo.SessionTimeLimit < validNotAfter)
            			SessionInfo.UpdateCP(UserProfile.getCredentials(Request.Identity, validNotAfter));
    				else
    					SessionInfo.UpdateCP(UserProfile.getCredentials(Request.Identity, validNotAfter+TSessionInfo.DynamicSessionTimeExtension));
    				
                }
        		else
        		{
        			SessionInfo.UpdateCP(UserProfile.getEntityLogicIDCredOfSSL(Request.Identity));
        		}

        		//---------------------------------------
            	//Access Decision Before First Negotiation (AD)
            	//---------------------------------------
				//Return access decision with input of CP,CN and CM.
                Result=iAccessDecision(SessionInfo.GetCP(),SessionInfo.GetCN(),CM);

                //---------------------------------------
            	//(First) Credential Negotiation
            	//---------------------------------------
                switch (Result)
                {
                	// On notReady, CM holds the missing credentials found by iAccessDecision, and
                	// AskCredentials tries to gather them before the next round.
                	case notReady:
                			AskCredentials(CM); //requests possible missing credentials by credential disclosure policies
                		break;
                	case deny:
                			//if request denied than jump out of loop which is said to be denied
                		return Result;
                	case grant:
                			//if request grant than jump out of loop which is said to be grant
                		return Result;
                }

                //---------------------------------------                       
                //Update the cless of missing attributes (calss of credentials which are not disclosed yet)
                //---------------------------------------            
                if (!IsSubsetOrEqualOfTwoJointSets(CM,SessionInfo.GetCP(),SessionInfo.GetCN()))
                {
                	Vector cCP=SessionInfo.GetCP();
                	for(int i=0;i<CM.size();i++)
                	{
                		if(!(cCP.contains(CM.get(i).toString())))
                		{
        	            	SessionInfo.UpdateCN(CM.get(i).toString());
                		}
                	}
                }
                
            }
            catch(Exception e)
            {
            	iAccessDispatcher.logger.logp(java.util.logging.Level.WARNING,"iAccessNegotiations","runTNProtocol","Thread: "+Thread.currentThread().getName()+"; EXCEPTION: "+e.toString());
            	return deny;
            }
            
        }
        
        return deny;
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    //IsSubsetOrEqualOfTwoJointSets
    //---------------------------------------------------------------------------------------------------------------------
    //It checks whether TargetSet belongs to the complete set consisting of the elements of DestSet1 and DestSet 2.
    private boolean IsSubsetOrEqualOfTwoJointSets(Vector TargetSet,Vector DestSet1,Vector DestSet2)
    {
        boolean flag4success=false;
        int successfulhits=0;
        for(int i=0;i<TargetSet.size();i++)
        {
            flag4success=false;
            for(int j=0;j<DestSet1.size();j++)
            {
	                if (TargetSet.get(i).toString().equals(DestSet1.get(j).toString())){
	                    flag4success=true;
	                    break;
	                }
            }
            if (!flag4success)
            {
                for(int j=0;j<DestSet2.size();j++)
                {
                	if (TargetSet.get(i).toString().equals(DestSet2.get(j).toString())){
                		flag4success=true;
                		break;
                	}
                    
                }
                if (flag4success)
                {
                	successfulhits++;
                }
            }
            else
            {
            	successfulhits++;
            }
        }
        if (TargetSet.size()==successfulhits)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
  
    //---------------------------------------------------------------------------------------------------------------------
    //Ask Credentials
    //---------------------------------------------------------------------------------------------------------------------
    //It is used together with iACCESS DLV Wrapper in order to find missing cedentials to be used to solve dependencies and submits/requests these credentials.
    private void AskCredentials(Vector MissCreds)
    {
    	//(First) Credential Negotiation / Credential Disclosure
    	try
        {
    		// Each round refreshes CP and stops once every missing credential is in CP or CN, or
    		// when setup or stepwise disclosure fails or gives no result.
    		while(true)
    		{
	    		if(TSessionInfo.MultiSessionSharedCreds)
	            {
	        		long validNotAfter=SessionInfo.GetValidNotAfter();
	        		long negStartTime=SessionInfo.negStartTime;
	        		if(negStartTime+TSessionInfo.SessionTimeLimit < validNotAfter)
	    			{
	        			SessionInfo.UpdateCP(UserProfile.getCredentials(Request.Identity, validNotAfter));
	    			}
					else
					{
						SessionInfo.UpdateCP(UserProfile.getCredentials(Request.Identity, validNotAfter+TSessionInfo.DynamicSessionTimeExtension));
					}
	            }
        		else
        		{
        			SessionInfo.UpdateCP(UserProfile.getEntityLogicIDCredOfSSL(Request.Identity));
        		}

        		if(IsSubsetOrEqualOfTwoJointSets(MissCreds,SessionInfo.GetCP(),SessionInfo.GetCN())) {break;}
				
        		//---------------------------------------
            	//Find missing credentials by stepwise disclosure
            	//---------------------------------------
        		if(!ObjBasicAccessControlAlgorithm.SetUp(Request, SessionInfo.ServiceRequest, SessionInfo.GetCP(),SessionInfo.GetCN(),TSessionInfo.CredAnyValueTerm,SessionInfo.negStartTime).isSuccessful()) 
        		{
        			break;
        		}
        		ResultOfOperation stepwiseDisclosure = ObjBasicAccessControlAlgorithm.doStepwiseDisclosure(MissCreds); 
        		if(!stepwiseDisclosure.isSuccessful()) 
        		{
        			break;
        		}
        		// A successful disclosure with a null result means there is nothing left to
        		// request.
        		if(stepwiseDisclosure.isSuccessful() && stepwiseDisclosure.getOperationResult()==null){break;}
        		Vector CM=(Vector) stepwiseDisclosure.getOperationResult();     
    			
                //Requests for all but the first missing credential run in their own threads of this group and are joined below
                ThreadGroup TNThreadGroup=new ThreadGroup("AskCredentials");
    			// Index 0 is left out here; it is handled below on the current thread so that at
    			// least one request runs inline.
    			for(int i=(CM.size()-1);i>0;i--)
    			{
					// A credential that does not hold the any-value term and is already in the
					// user profile for the current validity window goes straight into CP with no
					// outgoing request.
					if(TSessionInfo.MultiSessionSharedCreds && CM.get(i).toString().indexOf(TSessionInfo.CredAnyValueTerm)==-1)
                    {
                		long validNotAfter=SessionInfo.GetValidNotAfter();
                		long negStartTime=SessionInfo.negStartTime;
                		if(negStartTime+TSessionInfo.SessionTimeLimit < validNotAfter)
                		{
                			if(UserProfile.contains((String)CM.get(i),validNotAfter))
                			{
                				SessionInfo.UpdateCP((String)CM.get(i));
                				continue;
                			}
        				}
    					else
    					{
                			if(UserProfile.contains((String)CM.get(i),validNotAfter+TSessionInfo.DynamicSessionTimeExtension))
                			{
                				SessionInfo.UpdateCP((String)CM.get(i));
                				continue;
                			}
    					}
                    }

					
					if(iAccessDispatcher.OutPutStream!=null)
    				{
						iAccessDispatcher.OutPutStream.write((">>>"+((String)CM.get(i))+"!"+"outgoing credential request: submitted"+"}"+Request.SessionID).getBytes());
                    }
					// The constructor with a thread group starts a new thread; that thread joins
					// TNThreadGroup, which is enumerated and joined below.
					new TRequestThread(new TRequest(Request.SessionID,false,(String)CM.get(i),CredentialsConfig.principalName,TSessionInfo.CredAnyValueTerm,TSessionInfo.TCPportIn),TNThreadGroup);
    	        }
    			boolean inProfile=false;
    			if(TSessionInfo.MultiSessionSharedCreds && (CM.get(0).toString()).indexOf(TSessionInfo.CredAnyValueTerm)==-1)
                {
            		long validNotAfter=SessionInfo.GetValidNotAfter();
            		long negStartTime=SessionInfo.negStartTime;
            		if(negStartTime+TSessionInfo.SessionTimeLimit < validNotAfter)
            		{
            			if(UserProfile.contains((String)CM.get(0),validNotAfter))
            			{
            				SessionInfo.UpdateCP((String)CM.get(0));
            				inProfile=true;
            			}
    				}
					else
					{
            			if(UserProfile.contains((String)CM.get(0),validNotAfter+TSessionInfo.DynamicSessionTimeExtension))
            			{
            				SessionInfo.UpdateCP((String)CM.get(0));
            				inProfile=true;
            			}
					}
                }
				if(!inProfile)
				{
					if(iAccessDispatcher.OutPutStream!=null)
					{
						iAccessDispatcher.OutPutStream.write((">>>"+((String)CM.get(0))+"!"+"outgoing credential request: submitted"+"}"+Request.SessionID).getBytes());
					}
					// The constructor without a group calls run() directly, so this request
					// finishes before the group threads are joined.
					new TRequestThread(new TRequest(Request.SessionID,false,(String)CM.get(0),CredentialsConfig.principalName,TSessionInfo.CredAnyValueTerm,TSessionInfo.TCPportIn));
				}
			
                // Threads started above may already have finished and dropped out of the group, so
                // only the threads still listed are joined.
                Thread[] RequestThreads=new Thread[TNThreadGroup.activeCount()];
                TNThreadGroup.enumerate(RequestThreads);
                for(int i=0;i<RequestThreads.length;i++)
                {
                    try
                    {
                            if(RequestThreads[i].isAlive())
                            {
                                RequestThreads[i].join();
                            }
                    }
                    catch(Exception e)
                    {
                    	iAccessDispatcher.logger.logp(java.util.logging.Level.WARNING,"iAccessNegotiations","AskCredentials","Thread: "+Thread.currentThread().getName()+"; EXCEPTION: "+e.toString());
                    }
                }
    		}
        }
        catch(Exception e)
        {
    		iAccessDispatcher.logger.logp(java.util.logging.Level.WARNING,"iAccessNegotiations","AskCredentials","Thread: "+Thread.currentThread().getName()+"; EXCEPTION: "+e.toString());
        }
    }

    //---------------------------------------------------------------------------------------------------------------------
    //JoinToThread
    //----------------------------------------------------------------------------------------------------------------------
	//It enumerates all the threads currently in the sessions group of threads, and if there is any thread which executes the same request, "creden.", that executor is returned.
	//Otherwise the current thread is marked with "*" as the executor of the request and null is returned.
	private iAccessNegotiation JoinToThread(String Credential) 
	{
		// The lookup and the "*" rename must form one step under this lock, or two equal
		// credential requests could both run the protocol.
		synchronized(SessionInfo.TNThreadGroup)
        {
    		//Enumerate all negotiators in sessions threadgroup
			try
        	{
    	        // activeCount() is only an estimate, so trailing array slots may stay null after
    	        // enumerate(); the null check below covers that.
    	        Thread[] CurrSessionThreads=new Thread[SessionInfo.TNThreadGroup.activeCount()];
        	    SessionInfo.TNThreadGroup.enumerate(CurrSessionThreads);
            	//Return the executor running the same request "CredXXX" for the same session.
            	for(int i=0;i<CurrSessionThreads.length;i++)
            	{
            		if (CurrSessionThreads[i]!=null)
           			{
   						if (CurrSessionThreads[i].isAlive())
                		{
	            			// Only threads already renamed with a leading "*" count as executors;
	            			// a waiting duplicate keeps its plain "TN: ..." name, so it is never
	            			// picked as the executor.
	            			if (CurrSessionThreads[i].getName().startsWith("*TN: "+Request.SessionID+" "+Credential))
	            			{
	            				return (iAccessNegotiation) CurrSessionThreads[i];
		               		}
                		}
					}
            	}
				// The rename happens while the group lock is held, so two duplicate requests
				// cannot both find no executor and both become executors.
				Thread.currentThread().setName("*"+Thread.currentThread().getName());
            	return null;
        	}
        	catch(Exception e)
        	{
        		iAccessDispatcher.logger.logp(java.util.logging.Level.WARNING,"iAccessNegotiations","InNegotiation","Thread: "+Thread.currentThread().getName()+"; EXCEPTION: "+e.toString());
        		return null;
        	}     
        }
	}
     
    //---------------------------------------------------------------------------------------------------------------------
    //waitForResult()
    //---------------------------------------------------------------------------------------------------------------------
    //Waits until this negotiation finishes or the session validity ends; on timeout the session validity is extended and deny is returned.
     public int waitForResult()
     {
         //Variables
    	 long ValidNotAfter=SessionInfo.GetValidNotAfter();
    	 try
    	 {
    		 // The waiter is listed before it starts waiting so that NotifySuspendedThreads can
    		 // join it after the notify.
    		 SuspendedThreads.add(Thread.currentThread());
    		 synchronized ( this )
    		 {
    			 SessionInfo.DecreaseBlockCnegCounter();
    			 // If the validity time has already passed, the argument is zero or negative:
    			 // wait(0) waits with no time limit, and a negative value throws
    			 // IllegalArgumentException, which is caught and logged.
    			 wait(ValidNotAfter-System.currentTimeMillis());
    		 }
    	 }
    	 catch(Exception e)
    	 {
    		 iAccessDispatcher.logger.logp(java.util.logging.Level.WARNING,"iAccessNegotiations","waitForResult","Thread: "+Thread.currentThread().getName()+"; EXCEPTION: "+e.toString());
    	 }

    	 // Result here is the executor's field; the waiter reads it after it wakes. It stays
    	 // notReady if the wait timed out before the executor finished.
    	 if (Result==notReady)
    	 {
    		 // The session is extended only if no other thread changed the validity time while
    		 // this one waited, so that several timed-out waiters do not stack extensions.
    		 if(ValidNotAfter==SessionInfo.GetValidNotAfter()){SessionInfo.SetValidNotAfter(ValidNotAfter+TSessionInfo.DynamicSessionTimeExtension);}
    		 Result=deny;
    	 }

    	 return Result;
     }

    //---------------------------------------------------------------------------------------------------------------------
    //NotifySuspendedThreads
    //---------------------------------------------------------------------------------------------------------------------
     private void NotifySuspendedThreads()
     {
    	 // Waiters are woken first, then joined, so the executor sends its own response only after
    	 // every waiter has finished its Finalize.
    	 synchronized(this)
    	 {
    		 notifyAll();
    	 }
    	 for(int i=0;i<SuspendedThreads.size();i++)
    	 {
    		 if(((Thread)SuspendedThreads.get(i)).isAlive())
    		 {
    			 try
    			 {
    				 ((Thread)SuspendedThreads.get(i)).join();
    			 }
    			 catch(Exception e)
    			 {
    				 iAccessDispatcher.logger.logp(java.util.logging.Level.WARNING,"iAccessNegotiations","NotifySuspendedThreads","Thread: "+Thread.currentThread().getName()+"; EXCEPTION: "+e.toString());
    			 }
             }
    	 }
     }
  
     
     //---------------------------------------------------------------------------------------------------------------------
     //Finalize
     //---------------------------------------------------------------------------------------------------------------------
     //It wakes the threads suspended waiting to result of this request, sends this request's result to client and
     //if this request is service request, it clears all of relevant negotiation and request data.
     private void Finalize()
     {
    	 // No response ever goes out as notReady; an unfinished result becomes deny.
    	 if (Result==notReady){Result=deny;}
    	 try
    	 {
    		 // Only the thread that ran the credential negotiation itself removes the credential
    		 // negotiation entry; suspended waiters do not.
    		 if(!IsSuspended && !Request.IsService)
    	     {
    	    		 SessionInfo.RemoveCneg();
    	     }
    		 NotifySuspendedThreads();

    	     //Writes result of negotiations to SS of client. 
    		 JBOSS.sendResponseSSL(Request,Result,SocketWaitingResult);
    	     String negTime=null;
    	     if(Request.IsService)
    	     {
    	    	 if(TSessionInfo.IsServerAuthorizationMode)
    	    	 {
   	    			// The key is the session ID followed by the decision digit: for session "S7"
   	    			// and a grant, the key is "S71". The "-" entry for that session is then
   	    			// removed.
   	    			iAccessDispatcher.pendingRequestList.put(Request.SessionID+String.valueOf(Result),((TSessionInfo) iAccessDispatcher.SessionInfoTable.get(Request.SessionID)).GetCP());
   	    			iAccessDispatcher.pendingRequestList.remove(Request.SessionID+"-");
    	    	 }
    	    	 
    	    	 // Before the session is dropped, the service thread waits for every other thread
    	    	 // in the session group to finish, so none of them loses its session entry
    	    	 // mid-run.
    	    	 Thread[] CurrSessionThreads=new Thread[SessionInfo.TNThreadGroup.activeCount()];
    	         SessionInfo.TNThreadGroup.enumerate(CurrSessionThreads);
    	         for(int i=0;i<CurrSessionThreads.length;i++)
    	         {
    	        	 if (CurrSessionThreads[i]!=null && !(CurrSessionThreads[i].equals(Thread.currentThread())) && CurrSessionThreads[i].isAlive())
    	        	 {
    	        		 CurrSessionThreads[i].join();
    	        	 }
    	         }
    	         // The duration is measured from negStartTime, so it is read before the session
    	         // entry is removed on the next line.
    	         negTime=Long.toString(java.util.Calendar.getInstance().getTimeInMillis()-((TSessionInfo) iAccessDispatcher.SessionInfoTable.get(Request.SessionID)).negStartTime);
    	         System.out.println("IACCESS: Negotiation Time (ms):" + negTime);

    	    	 // The session is removed only after a service request; credential requests leave
    	    	 // it in place.
    	    	 iAccessDispatcher.SessionInfoTable.remove(Request.SessionID);
    	     }

    	     if (iAccessDispatcher.OutPutStream!=null)
    	     {
    	    	 String ResultText="notReady";
    	    	 if (Result==deny) {ResultText="denied";}
    	    	 if (Result==grant) {ResultText="granted";}
    	    	 
    	    	 if(Request.IsService)
    	    	 {
                  	iAccessDispatcher.OutPutStream.write((">>>"+Request.ServiceRequest+"!"+"outgoing service response: "+ResultText+" ("+negTime+" ms)"+"}"+Request.SessionID).getBytes());
    	    	 }
    	    	 else
    	    	 {
                  	 iAccessDispatcher.OutPutStream.write((">>>"+Request.ServiceRequest+"!"+"outgoing credential response: "+ResultText+"}"+Request.SessionID).getBytes());
    	    	 }
    	     }
    	 }
    	 catch(Exception e)
    	 {
    		 iAccessDispatcher.logger.logp(java.util.logging.Level.SEVERE,"iAccessNegotiations","Finalize","Thread: "+Thread.currentThread().getName()+"; EXCEPTION: "+e.toString());
    	 }
     }

     //---------------------------------------------------------------------------------------------------------------------
     //iAccessDecision/iAccessNegotiations()
     //---------------------------------------------------------------------------------------------------------------------
     private int iAccessDecision(Vector CP, Vector CN, Vector CM) throws Exception
     {
         int Result=deny;
         
         //---------------------------------------
         //iAccess Policy Evaluation for a Service
         //---------------------------------------
         //Initialize iAccess BasicAccessControlAlgorithm Component
         if(!BasicAccessControlAlgorithm.IsInitialized)
         {
        	 //Variables
        	 String DLVWrapperConfigurationFile=TSessionInfo.DLVWrapperConfigurationFile;
        	 boolean MinimalityCriterion;
             
        	 // Only the exact strings "ON" and "OFF" are accepted; any other value throws, and the
        	 // caller turns that into deny.
        	 if(TSessionInfo.MinimalityCriterion.equals("ON"))
             {
             	MinimalityCriterion=true;
             }
        	 else
             {
             	if(TSessionInfo.MinimalityCriterion.equals("OFF"))
             	{
                 	MinimalityCriterion=false;
                 }
        		 else
        		 {
        			 throw new Exception("The specified value of MinimalityCriterion does not suite!");
        		 }
             }

        	 //Initialize basic access control algorithm
        	 ObjBasicAccessControlAlgorithm.LoadConfiguration(DLVWrapperConfigurationFile,MinimalityCriterion,TSessionInfo.ConfigRootDir,TSessionInfo.RootDir,TSessionInfo.OSType);
         }
         // A failed setup leaves Result at its initial deny value.
         if(!ObjBasicAccessControlAlgorithm.SetUp(Request,SessionInfo.ServiceRequest,CP,CN,TSessionInfo.CredAnyValueTerm,SessionInfo.negStartTime).isSuccessful()) {return Result;}
         //Determine result of iAccessSolver: an Integer is an explicit decision, a Vector holds the missing credentials
         ResultOfOperation resAccessDecision=ObjBasicAccessControlAlgorithm.computeAccessDecision();
         Vector tmpVecCM= new Vector();
         if(resAccessDecision.isSuccessful())
         {
	         try			
	         {
	        	 // The solver result is either an Integer decision or a Vector of missing
	        	 // credentials; the cast failure is how the Vector case is detected.
	        	 Integer explicitResult=(Integer) resAccessDecision.getOperationResult();
	        	 // Every Integer other than grant, notReady included, is treated as deny.
	        	 if (explicitResult.intValue()==grant)
	        	 {
	        		 Result=grant;
	        	 }
	        	 else
	        	 {
	        		 Result=deny;
	        	 }
	         }
	         catch (ClassCastException e)
	         {
	        	 tmpVecCM= (Vector) resAccessDecision.getOperationResult();
	        	 // CM is cleared and refilled in place because the caller keeps using the same
	        	 // Vector object.
	        	 CM.clear();
	        	 for (int j=0; j < tmpVecCM.size();j++)
	        	 {
	        		 CM.add(tmpVecCM.get(j));
	        	 }
	        	 Result=notReady;
	         }
         }
         return Result;
     }

}
