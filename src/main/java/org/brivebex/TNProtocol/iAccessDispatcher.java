package org.brivebex.TNProtocol;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.ErrorManager;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocket;

import org.brivebex.CredentialManager.CertificateLogical;
import org.brivebex.CredentialManager.CertificateManager;
import org.brivebex.CredentialManager.CredentialsConfig;
import org.brivebex.CredentialManager.UserProfile;

/**
 * Dispatcher thread. receiveRequest hands over one request at a time through this object's
 * monitor, and run() routes it to a new server session, a pending list or an existing session.
 */
public class iAccessDispatcher extends Thread {
	//Accredit system authz statistics
	public static int inCredentials, outCredentials = 0;
	//the control variable for stopping the iAccess server
	private volatile boolean stopWorking = true, notReady = false;
	//shared among threads local interaction variables
	public TRequest Request;
	/**
	 * Socket of the request last handed over by receiveRequest. It is answered by the negotiation
	 * or by a deny.
	 */
	private SSLSocket SocketWaitingResult;
	
	//The table which hosts the negotiation threads' session info.
	//Used for the synchronization among these threads
	public static Hashtable SessionInfoTable = new Hashtable();
	//Output stream to the GUI
	public static OutputStream OutPutStream = null;
	//Time settings, in milliseconds, to avoid busy waiting,
    //if some unexpected errors occur
	public static long UnexpectedErrorSleepTime = 30; 
	//counting the iAccess interactions
	public static long InteractionCounter = 0;
    //default logging engine of the Java Virtual Machine 
	public static Logger logger = Logger.getLogger("iAccessDispatcherLogger");
	//log file handler
	private FileHandler LoggerHandler;
	//log message handler
	private ErrorManager LogErrManager = new ErrorManager();

	public iAccessDispatcher (String ConfigFilePath, String LogFilePath, 
			OutputStream OutPutStream){
		super("iAccessDispatcher");
		System.out.println("\n*************************************************************************");
		System.out.println("iAccess Copyright (C) 2006, 2008 Example Author One, Example Author Two, ");
        System.out.println("Example Association, and Example University.");
        System.out.println("This program comes with ABSOLUTELY NO WARRANTY. This is free software,");
        System.out.println("and you are welcome to redistribute it under certain conditions.");
        System.out.println("For details look at the GNU Lesser General Public License received alogn "); 
        System.out.println("with iAccess. If not, see <http://www.gnu.org/licenses/>.");
        System.out.println("*************************************************************************");
        System.out.println("********************* IACCESS AUTHORIZATION SERVICE *********************");
        //stream for the messages shown in the GUI interface
		iAccessDispatcher.OutPutStream = OutPutStream;

		try {
			// true = append to an existing file. On failure, falls back to
			// DefaultiAccessTNProtocol.log in the working directory.
			LoggerHandler = new FileHandler(LogFilePath, true); //appending to the existing log file
		} catch (Exception e) {
			try {
				LoggerHandler = new FileHandler("DefaultiAccessTNProtocol.log", true);
			} catch (Exception err) {
				System.err.println("IACCESS: EXCEPTION: iAccessDispatcher initialization: " + err.toString());
			}
		}
		LoggerHandler.setErrorManager(LogErrManager);
		// logger is static, so each instance adds another handler to the same shared logger.
		logger.addHandler(LoggerHandler);
		

		// With no config path, the thread is never started, and startNewSessionClient calls then
		// fail.
		if (ConfigFilePath == null){
			logger.logp(Level.WARNING, "iAccessDispatcher", "constructor", 
				   "Cannot load config data. Make sure that config.xml is in: " + 
				   System.getProperty("user.dir") + "\nIACCESS: iAccessDispatcher not loaded!");
		} else try{
			// Config is loaded before keys and credentials, which read it. start() runs only if
			// every step succeeds, so any failure leaves the dispatcher thread unstarted.
			TSessionInfo.LoadSessionConfig(ConfigFilePath);
			System.out.println("IACCESS: Configuration initialized.");
			CertificateManager.loadTrustedPublicKeys();
			System.out.println("IACCESS: Initializing own credentials...");
			CertificateManager.loadMyCredentials();
			System.out.println("IACCESS: Own credentials initialized.");
			start();
		}catch( Exception e ){
			logger.logp(Level.SEVERE, "iAccessDispatcher", "constructor", 
					   "Cannot load config data. Make sure that config.xml is in: " + 
					   System.getProperty("user.dir") + "\nIACCESS: EXCEPTION: " + 
					   e.toString() + "\nIACCESS: iAccessDispatcher not loaded!");
		}
	}
	/*****************************************************************************************/
	/*****************************************************************************************/
	/****************************** MANAGE A NEW NEGOTIATION *********************************/
	/*****************************************************************************************/
	/*****************************************************************************************/
	/**
	 * This is initiated from the JBOSS thread. The latter after receiving a Service request
	 * it forwards and initiates a new session within iAccess
	 */
	private void startNewSessionServer(TRequest Request, SSLSocket SocketWaitingResult){
		
		// Every rejection below is thrown into the catch block, which answers the waiting socket
		// with deny.
		try {
			//A SessionID should be provided on the SessionRequest. TNProtocol requires so.
			if( Request.SessionID == null ){
				System.err.println("IACCESS: ERROR: Received Service Request with no SessionID. TNProtocol requires such.");
				throw new Exception( "Received Service Request with no SessionID. TNProtocol requires such." );
			}
			//It is checked here, if the supplied SessionID is unique boy that iAccess because
			//the SessionID is used for synchronization among threads
			if( SessionInfoTable.containsKey(Request.SessionID) ){
				System.err.println("IACCESS: ERROR: Received Service Request with a dublicated SessionID. TNProtocol requires to be unique.");
				throw new Exception( "Received Service Request with a dublicated SessionID. TNProtocol requires to be unique." );
			}
			//SessionInfo stores the info regarding the new session
			TSessionInfo SessionInfo = new TSessionInfo(Request);
			/*
			 * In this implementation, the client uses the SSL certificate in the SSL
			 * handshake as a main identifier, which is used to convert into User Profile.
			 */
			if( TSessionInfo.MultiSessionSharedCreds )
				//the user's credentials are fetched from the user profile
				SessionInfo.UpdateCP(
						UserProfile.getCredentials(Request.Identity, 
								SessionInfo.GetValidNotAfter() + TSessionInfo.DynamicSessionTimeExtension)
				);
			else 
				//TNProtocol credentials of the client's SSL certificate is obtained
				SessionInfo.UpdateCP(
						UserProfile.getEntityLogicIDCredOfSSL(Request.Identity)
				);
			
			/*
			 * Add new session information, so it can be synchronized over session
			 */
			SessionInfoTable.put(Request.SessionID, SessionInfo);
            /*
             * write to the GUI interface
             */
			if (iAccessDispatcher.OutPutStream != null)
				iAccessDispatcher.OutPutStream.write(
						("*** NEW SESSION <" + Request.SessionID + "> ***"
								+ "}" + Request.SessionID).getBytes());
			
			/*
			 * Start the negotiation
			 */
			(new iAccessNegotiation(Request, SocketWaitingResult)).runNegotiations();
			
		}catch (Exception e) {
			logger.logp(Level.SEVERE, "iAccessDispatcher", "startNewSessionServer", 
				   "Thread: "+Thread.currentThread().getName() +"; EXCEPTION: " + e.toString());
			// If sending the deny also fails, it is only logged and the socket gets no answer from
			// here.
			try {
				JBOSS.sendResponseSSL(Request, iAccessNegotiation.deny, SocketWaitingResult);
			} catch (Exception ee) {
				logger.logp(Level.SEVERE, "iAccessDispatcher", "startNewSessionServer", 
						   "Thread: "+Thread.currentThread().getName() +
						   "; EXCEPTION: " + ee.toString());
			}
		}
	}
	
	public String startNewSessionClient(String ServiceName, String ServiceAction, 
			long SessionTimeLimit, long TimeExtension, InetAddress ServerInetAddress, int ServerPort ) {	
		//store the settings
		TSessionInfo.SessionTimeLimit = SessionTimeLimit*1000;
		// Settings are given in seconds and stored in milliseconds (60 → 60000). They are static,
		// so they apply to every session, not only this one.
		TSessionInfo.DynamicSessionTimeExtension = TimeExtension*1000;
		//Construct the request
		String ServiceRequest = CertificateLogical.makeLogical(ServiceName.toLowerCase()) +
			"," + CertificateLogical.makeLogical(ServiceAction.toLowerCase());
		// Milliseconds followed directly by a random double, with no separator. For example,
		// "1234" and "0.5" give "12340.5".
		String SessionID = Long.toString(Calendar.getInstance().getTimeInMillis())+Double.toString(Math.random());
		TRequest Request = new TRequest(SessionID, true, ServiceRequest, 
				CredentialsConfig.principalName, TSessionInfo.CredAnyValueTerm, TSessionInfo.TCPportIn );
		//prepare the session Info
		TSessionInfo SessionInfo = new  TSessionInfo(Request);
		SessionInfo.TCPportOut = ServerPort;
		//store he session info
		SessionInfoTable.put(Request.SessionID, SessionInfo);
		//the request is to be submitted as a TNProtocol service request
		String newResult = null;
		int Result=iAccessNegotiation.notReady;
		try {
			//wait for iAccess to load the config file;
			//a dispatcher that never started or has stopped fails the request
			while( stopWorking ){
				// stopWorking starts as true and only run() sets it to false. If config loading
				// failed, run() never started, and after stopServer the thread ends, so both cases
				// fail here instead of polling forever.
				if( !isAlive() ) throw new Exception("iAccessDispatcher is not running");
				iAccessDispatcher.sleep(UnexpectedErrorSleepTime);
			}
			//Log the Action
			if (iAccessDispatcher.OutPutStream != null)
				iAccessDispatcher.OutPutStream.write(
						(">>>" + Request.ServiceRequest + "!outgoing service request: submitted" + 
								"}" + Request.SessionID).getBytes());
			//send the request the specific PEP
			newResult = JBOSS.sendRequestSSL(Request, ServerInetAddress);
			//check the outcome of the negotiation
			if( newResult == null  ) Result = iAccessNegotiation.deny;
			else Result = iAccessNegotiation.grant;
		}catch (Exception e) {
			logger.logp(Level.SEVERE, "iAccessDispatcher", "startNewSessionClient", 
					   "Thread: "+Thread.currentThread().getName() +
					   "; EXCEPTION: " + e.toString());
			Result = iAccessNegotiation.deny;
		}finally{
			try {
				if (iAccessDispatcher.OutPutStream != null){
					String ResultText = "notReady";
					if(Result==iAccessNegotiation.deny) ResultText = "denied";
					if(Result==iAccessNegotiation.grant) ResultText = "granted";
					String negTime = String.valueOf(Calendar.getInstance().getTimeInMillis()- 
							((TSessionInfo)SessionInfoTable.get(Request.SessionID)).negStartTime);
					//Log the Action
					iAccessDispatcher.OutPutStream.write(
							("<<<" + Request.ServiceRequest + "!" + 
									"incoming service response: " + ResultText + " (" + negTime + " ms)" + 
									"}" + Request.SessionID).getBytes());
				}
				//force waiting for the threads to finish their job and preventions of potential
				//deadlocks in the iAccess logic implementation
				Thread[] CurrSessionThreads = new Thread[SessionInfo.TNThreadGroup.activeCount()];
				// The array is sized from activeCount, which is only an estimate, so threads
				// beyond its length are dropped and unused slots stay null. The current thread is
				// skipped because joining itself would never return.
				SessionInfo.TNThreadGroup.enumerate(CurrSessionThreads);
				for(int i=0; i < CurrSessionThreads.length; i++)
					if ( CurrSessionThreads[i] != null && !CurrSessionThreads[i].equals(Thread.currentThread()) && 
						    CurrSessionThreads[i].isAlive() ) CurrSessionThreads[i].join();
			}catch (Exception e) {
				logger.logp(Level.SEVERE, "iAccessDispatcher", "startNewSessionClient", 
						   "Thread: "+Thread.currentThread().getName() +
						   "; EXCEPTION: " + e.toString());
			}
			// The session entry must still be in the table here, because it is removed only on the
			// next line.
			System.out.println("IACCESS: Negotiation Time (ms): " + 
				   String.valueOf(Calendar.getInstance().getTimeInMillis()- 
						   ((TSessionInfo)SessionInfoTable.get(Request.SessionID)).negStartTime));
			SessionInfoTable.remove(Request.SessionID);
		}
		
		//---------------------------->
		//Store the SAML decision token in the IACCESS_ROOT/log folder
		try {
			// The token is written only when a result came back, under user.dir/log as
			// <SessionID>_SAMLToken.xml. A write failure is printed and does not change the
			// returned result.
			if(newResult!=null){
					try (FileOutputStream fout = new FileOutputStream(
						new File( System.getProperty("user.dir") + TSessionInfo.ActualFileSeparator + 
							"log" + TSessionInfo.ActualFileSeparator + Request.SessionID + "_SAMLToken" + ".xml" ) )) {
					fout.write(newResult.getBytes());
					}
			}
		}catch (Exception e) {
			System.err.println("IACCESS: EXCEPTION: Unable to store the SAML decision token in IACCESS_ROOT/log folder: " + e);
		}
		//<----------------------------
		
		return newResult;
	}
	
	/*****************************************************************************************/
	/*****************************************************************************************/
	/********************************* JOIN A NEW NEGOTIATION ********************************/
	/*****************************************************************************************/
	/*****************************************************************************************/
	/**
	 * This is initiated from the JBOSS thread. The latter after receiving a TNProtocol participation request
	 * it forwards and initiates a participation to an existing negotiation within iAccess
	 */
	private void joinExistSession(){
		// Uses the request and socket stored by receiveRequest, not method parameters.
		try {
			//if the request is not related to any session that should be exist,
			//it drops the request
			if( !SessionInfoTable.containsKey(Request.SessionID) ){
				// Requests for unknown sessions, or sessions whose validNotAfter is at or before
				// now, are answered with deny and not negotiated.
				JBOSS.sendResponseSSL(Request, iAccessNegotiation.deny, SocketWaitingResult);
				return;
			//if the request's session has expired, then it is dropped
			}else if( SessionInfoTable.get(Request.SessionID) != null &&
					((TSessionInfo)SessionInfoTable.get(Request.SessionID)).GetValidNotAfter() <= System.currentTimeMillis() ){
				JBOSS.sendResponseSSL(Request, iAccessNegotiation.deny, SocketWaitingResult);
				return;
			}
			
			//If the agent supports multi session and the funtion is called from a running session,
			//then it will substitute the CredAnyValueTerm with the received 
			//CredentialsConfig.anyValueTerm which is located on first place in the received Credentials
			if( Request.Credentials != null && Request.Credentials.length > 0 
					&& Request.Credentials[0].length() > 0 )
				((TSessionInfo)SessionInfoTable.get(Request.SessionID)).SetCredAnyValueTermOpponent(
						Request.Credentials[0]);
			String matchCred = 
				CertificateManager.getCredential(Request.ServiceRequest, TSessionInfo.CredAnyValueTerm);
			// When a matching own credential is found, it replaces the service request. The
			// substitution is printed only when the request began with the any-value term.
			if( matchCred != null ){
				if( Request.ServiceRequest.startsWith(TSessionInfo.CredAnyValueTerm) )
					System.out.println("IACCESS: Substituted Request: " + Request.ServiceRequest + " with: " + matchCred);
				Request.ServiceRequest = matchCred;
			}
    		
			//getting the credentials list from the user profile
			if( TSessionInfo.MultiSessionSharedCreds ){
				//Before adding shared credentials to any session, it is checked whether the session's
				//life time has expired or not
				long validNotAfter = ((TSessionInfo)SessionInfoTable.get(Request.SessionID)).GetValidNotAfter();
				long negStartTime = ((TSessionInfo)SessionInfoTable.get(Request.SessionID)).negStartTime;
				// Credentials are fetched only up to validNotAfter while the fixed limit ends
				// earlier. For example, with negStartTime 0, limit 60000 and validNotAfter 90000,
				// the fetch uses 90000. With validNotAfter 50000, it uses 50000 +
				// DynamicSessionTimeExtension.
				if(  negStartTime + TSessionInfo.SessionTimeLimit < validNotAfter )
					((TSessionInfo)SessionInfoTable.get(Request.SessionID)).UpdateCP(
							UserProfile.getCredentials(Request.Identity, validNotAfter));
				else
					((TSessionInfo)SessionInfoTable.get(Request.SessionID)).UpdateCP(
							UserProfile.getCredentials(Request.Identity, 
								validNotAfter + TSessionInfo.DynamicSessionTimeExtension));
			}else ((TSessionInfo)SessionInfoTable.get(Request.SessionID)).UpdateCP(
					UserProfile.getEntityLogicIDCredOfSSL(Request.Identity) );
			//run the negotiation
			(new iAccessNegotiation(Request, SocketWaitingResult)).runNegotiations();

		}catch (Exception e) {
			logger.logp(Level.SEVERE, "iAccessDispatcher", "joinExistSession", 
				   "Thread: "+Thread.currentThread().getName() +"; Error: " + e.toString());
			try {
				JBOSS.sendResponseSSL(Request, iAccessNegotiation.deny, SocketWaitingResult);
			} catch (Exception ee) {
				logger.logp(Level.SEVERE, "iAccessDispatcher", "joinNewSessionServer", 
						   "Thread: "+Thread.currentThread().getName() +
						   "; EXCEPTION: " + ee.toString());
			}
		}
	}
	/*****************************************************************************************/
	/*****************************************************************************************/
	/************************ RECEIVING REQUESTS IN THE DISPATCHER LOOP **********************/
	/*****************************************************************************************/
	/*****************************************************************************************/
	/**
	 * This is the point of submitting a new negotiation request to iAccess
	 * This function is called externally from the JBOSS thread 
	 */
	public synchronized void receiveRequest(TRequest Request, SSLSocket SocketWaitingResult){
		//if the dispatcher is in the process of acting then wait and try 
		//again when it's done with this job
		if( notReady ) try{ wait(); }catch(Exception e){
			logger.logp(Level.SEVERE, "iAccessDispatcher", "receiveRequest", 
					   "Thread: "+Thread.currentThread().getName() +"; EXCEPTION: " + e.toString());
		}
		//get a copy of the request
		this.Request = new TRequest( Request );
		this.SocketWaitingResult = SocketWaitingResult;
		//mark the dispatcher as busy
		notReady = true;
		//and wake up the loop
		notifyAll();
	}
	
	/*****************************************************************************************/
	/*****************************************************************************************/
	/****************************************** THE MAIN LOOP ********************************/
	/*****************************************************************************************/
	/*****************************************************************************************/
	/**
	 * The processing loop for iAccess
	 * You may learn a bit about Java Threads coordination and synchronization from here
	 */
	@Override
	public void run(){
		//create the JBOSS thread that is an iAccess' request generator
		JBOSS JTCPServer = new JBOSS( this );
		// The whole loop holds this monitor and releases it only inside wait(). So requests are
		// handled one at a time on this thread, and receiveRequest and stopServer can only get in
		// between requests.
		try{
			//wait for a new request and process ot
			synchronized (this) {
				//start the JBOSS TN Server
				JTCPServer.start();
				//start the processing loop
				stopWorking = false;
				while ( true ) {
					try {
						//the processing loop is ready to accep requests
						notReady = false;
						//go in asleep state
						wait();
						// Wakes any receiveRequest callers blocked on notReady. They can only take
						// the monitor once this loop is back in wait(), and by then notReady has
						// been reset to false.
						notifyAll();
					}catch (Exception e) {
						logger.logp(Level.SEVERE, "iAccessDispatcher", "run", 
								   "Thread: "+Thread.currentThread().getName() +"; EXCEPTION: "+e.toString());
					}
					//if the request has called the stopServer method finish the loop and exit
					if( stopWorking ) break;
					//count the interaction
					InteractionCounter++;
					/* Determine the type of the request: client's or server's and then
                     * forward the request to the corresponding function*/
					if( Request.IsService ){
						//server authorization mode
						if( TSessionInfo.IsServerAuthorizationMode ){
							System.out.println("IACCESS: Server authz mode: Adding the request to a pending list.");
							// In server authorization mode, the request is only parked. The
							// negotiation starts later, when a matching PEP or SAC request calls
							// one of the getAccessDecision methods.
							addPendingRequest(Request, SocketWaitingResult);
						}else startNewSessionServer(Request, SocketWaitingResult);
					}else joinExistSession();
				}//while( true )
			}//synchronized (this)
		}catch (Exception e) {
			logger.logp(Level.SEVERE, "iAccessDispatcher", "run", 
					   "Thread: "+Thread.currentThread().getName() +"; EXCEPTION: "+e.toString());
		}finally{
			//before completely stopping the server, it should cleanly finish the
            //accepted requests/negotiations
			JTCPServer.Stop();
			// Reached on a normal stop and on any exception escaping the loop. The TCP server is
			// stopped before Finalize, so no new requests arrive while sessions are being drained.
			Finalize();
		}
	}
	
	/*****************************************************************************************/
	/****************************************** THE STOP SERVER ROUTINE **********************/
	/*****************************************************************************************/
	/**
	 * Use this to stop an outside signal to iAccess to make it stop processing
	 * the incoming requests
	 */
	public synchronized void stopServer() {
		// Because this method is synchronized, the flag is set only while the loop is in wait().
		// The loop sees it after the notify and leaves before counting or dispatching.
		stopWorking = true;
		notifyAll();
	}
	
	/*****************************************************************************************/
	/*****************************************************************************************/
	/****************** FINILIZATION TO BE CANDLED WHEN THE SERVER IS GOING TO STOP **********/
	/*****************************************************************************************/
	/*****************************************************************************************/
	private void Finalize(){
		try{
			//set a finite time for the loop to wait for the accepted requests to finish
			long iAccessDispatcherReleaseTime = SessionInfoTable.size()*TSessionInfo.SessionTimeLimit + System.currentTimeMillis();
			//wait to finish the processing of the accepted requests
			//but not more than the predefined iAccessDispatcherReleaseTime
			while(iAccessDispatcherReleaseTime > System.currentTimeMillis() ){
				//check whether is there any more thread waiting for new TNProtocol requests
				while(true){
					//if NOT then all the threads started by iAccess should have been coordinated to 
                    //end their tasks (i.e., Negotiation threads ) hence so should be the threads in
                    //the respective threadgroup
					if( !SessionInfoTable.elements().hasMoreElements() ) break;
                    
					// Only the thread group of the first session in the table is joined per pass.
					// This inner loop ends only once the table is empty.
					ThreadGroup CurrThreadGroup = 
						((TSessionInfo)SessionInfoTable.elements().nextElement()).TNThreadGroup;
					//the number of accepted requests THAT HAVE NOT BEEN COMPLETED so far 
					Thread[] CurrSessionThreads = new Thread[CurrThreadGroup.activeCount()];
					CurrThreadGroup.enumerate(CurrSessionThreads);
					//check the state of the threads of the respective ThreadGroup
					for (int i=0; i< CurrSessionThreads.length; i++){
						try {
							if( CurrSessionThreads[i] != null && CurrSessionThreads[i].isAlive() ) 
								CurrSessionThreads[i].join();
						}catch (Exception e) {
							logger.logp(Level.SEVERE, "iAccessDispatcher", "Finalize", 
									   "Thread: "+Thread.currentThread().getName() +"; EXCEPTION: "+e.toString());
						}
					}
				}
				//hence no requests waiting then we can continue to the termination of this thread
				if (SessionInfoTable.size() == 0) break;
				Thread.sleep( UnexpectedErrorSleepTime );
			}
		}catch(Exception e){
			logger.logp(Level.SEVERE, "iAccessDispatcher", "Finalize", 
					   "Thread: "+Thread.currentThread().getName() +"; EXCEPTION: "+e.toString());
		}finally{
			//clear all info about the finished negotiations before termination
			SessionInfoTable.clear();
			//close the logger
			logger.logp(Level.INFO, "iAccessDispatcher", "Finalize", "iAccessDispatcher is destroyed");
			// Closed last, so the final INFO message still reaches the log file.
			LoggerHandler.close();
		}
	}
	/*****************************************************************************************/
	/*****************************************************************************************/
	/*************************** FOR HANDLING OF THE PENDING REQUESTS ************************/
	/*****************************************************************************************/
	/*****************************************************************************************/
	public static Hashtable pendingRequestList = new Hashtable();
	/**
	 * Matches a request from a PEP server with a pending request, starts the negotiation
	 * for it and returns whether access was granted.
	 */
	public boolean getAccessDecisionInServerMode( TRequest serverRequest ){
		System.out.println("IACCESS: PEP: Received request from a PEP server with a SessionID: " + serverRequest.SessionID );
		boolean result = false;
		
		if( isPending(serverRequest) && serverRequest.IsService ){
			//get the request from the pending list
			Object[] data = (Object[])pendingRequestList.get(serverRequest.SessionID+"-");
			System.out.println("IACCESS: PEP: Matched pending request and starts a negotiation.");
			//start negotiation for that pending request 
			startNewSessionServer( (TRequest)data[0], (SSLSocket)data[1] );
			//wait until the request is no longer pending
			try{
				while( isPending(serverRequest) ) iAccessDispatcher.sleep(50);
			}catch(Exception e){
				System.err.println("IACCESS: EXCEPTION: getAccessDecisionInServerMode: " + e.toString());
			}
			// This is not an else-if, so if both "0" and "1" entries exist, "1" wins and both are
			// removed. If neither exists, the result stays false.
			if( pendingRequestList.containsKey(serverRequest.SessionID+"0") ){
				result = false;
				pendingRequestList.remove(serverRequest.SessionID+"0");
			}if( pendingRequestList.containsKey(serverRequest.SessionID+"1") ){
				result = true;
				pendingRequestList.remove(serverRequest.SessionID+"1");
			}
		}else System.out.println("IACCESS: WARNING: Did not match a pending request for a SessionID: " + serverRequest.SessionID );
		
		return result;
	}
	/**
	 * Matches a request from SAC with a pending request, starts the negotiation
	 * for it and returns the stored result vector of the negotiation.
	 */
	public Vector getAccessDecisionInOKKAMMode( TRequest serverRequest ){
		System.out.println("IACCESS: OKKAM: Received request from SAC with a SessionID: " + serverRequest.SessionID );
		Vector result = null;
		if( isPending(serverRequest) && serverRequest.IsService ){
			//get the request from the pending list
			Object[] data = (Object[])pendingRequestList.get(serverRequest.SessionID+"-");
			System.out.println("IACCESS: OKKAM: Matched pending request and starts a negotiation.");
			//start negotiation for that pending request 
			startNewSessionServer( (TRequest)data[0], (SSLSocket)data[1] );
			//wait until the request is no longer pending
			try{
				while( isPending(serverRequest) ) iAccessDispatcher.sleep(50);
			}catch(Exception e){
				System.err.println("IACCESS: EXCEPTION: getAccessDecisionInOKKAMMode: " + e.toString());
			}
			// As in server mode, a "1" entry overrides a "0" entry, and with neither the result is
			// null.
			if( pendingRequestList.containsKey(serverRequest.SessionID+"0") ){
				result = (Vector)pendingRequestList.get(serverRequest.SessionID+"0");
				pendingRequestList.remove(serverRequest.SessionID+"0");
			}if( pendingRequestList.containsKey(serverRequest.SessionID+"1") ){
				result = (Vector)pendingRequestList.get(serverRequest.SessionID+"1");
				pendingRequestList.remove(serverRequest.SessionID+"1");
			}
		}else System.out.println("IACCESS: WARNING: Did not match a pending request for a SessionID: " + serverRequest.SessionID );
		
		return result;
	}
	/**
	 * "-" marks a pending request. "0" and "1" hold the deny and grant results for the same
	 * SessionID.
	 */
	private boolean isPending(TRequest Request){
		return pendingRequestList.containsKey(Request.SessionID+"-");
	}
	/**
	 * Stores [request copy, socket] under SessionID + "-". A later pending request with the same
	 * SessionID replaces the earlier one.
	 */
	private void addPendingRequest(TRequest Request, SSLSocket SocketWaitingResult){
		TRequest Temp = new TRequest(Request);
		Object[] data = new Object[2];
		data[0] = Temp;data[1] = SocketWaitingResult;
		pendingRequestList.put(Temp.SessionID+"-", data);
	}
}
