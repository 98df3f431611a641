package org.brivebex.TNProtocol;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.brivebex.CredentialManager.CertificateLogical;
import org.brivebex.CredentialManager.CertificateManager;
import org.brivebex.CredentialManager.CredentialsConfig;
import org.brivebex.CredentialManager.UserProfile;

/**
 * Trust negotiation server (JBOSS API) over SSL.
 */

public class JBOSS extends Thread{
  public static int queueLength = 500;    //Length of Socket Queue
  public static int RequestLength = 1024; //Length of the buffer to listen for requests
  private iAccessDispatcher AccessDispatcher;
  private volatile boolean stopWorking = false;
  
  /* SSL Encryption Variables  */
  private static final String DEFAULT_PASSWORD = CredentialsConfig.DEFAULT_PASSWORD;
  private static final String DEFAULT_KEYS = CredentialsConfig.DEFAULT_KEYS;
  private static final String DEFAULT_TRUSTSTORE = CredentialsConfig.DEFAULT_TRUSTSTORE;

  private static char[] passphrase = DEFAULT_PASSWORD.toCharArray();
  private static String keys = DEFAULT_KEYS;
  private static String truststore = DEFAULT_TRUSTSTORE;

  /**
   * Must stay below passphrase, keys and truststore: static fields initialise in order, so moving
   * it up would make getSSLContext read them as null.
   */
  private static SSLContext ctx = getSSLContext();

  /**
   * Builds one TLS context whose key store and trust store are both opened with the same
   * passphrase. On any failure it prints the error and returns null, so run and sendRequestSSL
   * then fail at their first use of ctx.
   */
  protected static SSLContext getSSLContext()
  {
      SSLContext ctx = null;

      try {
          ctx = SSLContext.getInstance("TLS");

          KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
          KeyStore ks = KeyStore.getInstance("JKS");
          ks.load(new FileInputStream(keys), passphrase);
          kmf.init(ks, passphrase);

          TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
          KeyStore ts = KeyStore.getInstance("JKS");
          ts.load(new FileInputStream(truststore), passphrase);
          tmf.init(ts);

          ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

          System.out.println("IACCESS: SSL handshake data has been successfully loaded.");
      }
      catch (Exception e)
      {
          System.err.println("IACCESS: EXCEPTION: JBOSS.getSSLContex: "+e.getMessage());
      }

      return ctx;
  }

  /**
   * Constructor
   */

   public JBOSS(iAccessDispatcher AccessDispatcher)
   {
     super("JBOSS_Simulator");
     this.AccessDispatcher = AccessDispatcher;
   }


  /**
   * run: This is the main procedure of JBOSS module. It receives on SSL the
   * requests for a Session from external entities and forwards them to
   * iAccessDispatcher
   */
  public void run()
  {
    try
    {
      // If ctx is null this throws; the outer catch logs it and the thread ends.
      SSLServerSocketFactory ssf = ctx.getServerSocketFactory();
      SSLServerSocket serverSocket = (SSLServerSocket) ssf.createServerSocket(TSessionInfo.TCPportIn);  //Creating on SSL the tcp server socket

  	  serverSocket.setNeedClientAuth(CredentialsConfig.needClientAuth);

      // The accepted socket is handed to the dispatcher still open; sendResponseSSL later writes
      // the answer to it and closes it.
      while(true)       //Connections are accepted and handled one at a time
      {
        // The listener is added before the first read, which starts the handshake, so it is in
        // place when the handshake completes.
        SSLSocket SocketWaitingResult = (SSLSocket)serverSocket.accept();

        /*
         *  A 'HandshakeCompletedListener' is an associate
         *  'HandshakeCompletedEvent' to a current SSL socket/session with the
         *  informations about the negociation work: list of ciphersuites, validated
         *  'X509Certificate', etc.
        */
        SocketWaitingResult.addHandshakeCompletedListener
        (new HandshakeCompletedListener()
         {
           public void handshakeCompleted (HandshakeCompletedEvent event)
           {
            try
            {
              // Without a client certificate getPeerCertificates throws; the generic catch below
              // only logs it, and the request is still read.
              if (event.getPeerCertificates().length > 0)
              {
                 // The leaf certificate must still be valid at now + SessionTimeLimit +
                 // DynamicSessionTimeExtension. For example, with 60000 and 30000 it must be valid
                 // 90 s from now. If it is not, the profile and validity table are left untouched.
                 X509Certificate cert =  (X509Certificate)event.getPeerCertificates()[0];

                 // When a client certifcate is needed : 'cert' must be valid for an iSession duration
                 cert.checkValidity(
                     new Date(System.currentTimeMillis()+
                              TSessionInfo.SessionTimeLimit+
                              TSessionInfo.DynamicSessionTimeExtension));

                 CertificateLogical certLog = new CertificateLogical (cert);

                 if (certLog == null)
                 {
                   throw new Exception ("Unable to extract data from the SSL certificate.");
                 }
                 // add this client credential to its current profile for the responseAPI later
                 UserProfile.updateOngoingProfile (
                     cert.getSubjectX500Principal().getName(),
                     certLog.getHolder() + "," +certLog.getIssuer()
                 );
                 // The same "holder,issuer" value is recorded under both the subject DN and the
                 // holder name.
                 UserProfile.updateOngoingProfile (
                     certLog.getHolder(),
                     certLog.getHolder() + "," +certLog.getIssuer()
                 );

                 String credential = certLog.getHolder()+","+certLog.getIssuer();

                 // Values are notAfter times in milliseconds held as decimal strings. For a known
                 // credential the stored time is only replaced by a later one.
                 if(CertificateManager.CredentialsValidity.contains(credential)){
                    long storedNotAfter=Long.parseLong((String)CertificateManager.CredentialsValidity.get(credential));
                    long certNotAfter=cert.getNotAfter().getTime();
                    if(certNotAfter>storedNotAfter)
                       CertificateManager.CredentialsValidity.put(credential,String.valueOf(certNotAfter));
                 }else
                    CertificateManager.CredentialsValidity.put(credential,
                            String.valueOf(cert.getNotAfter().getTime()));
              } // if()

            }
            catch (CertificateExpiredException ce){
               System.err.println("IACCESS: EXCEPTION: JBOSS.handshakeCompleted:" +
                                  "SSL Certificate not valid for a session duration" +
                                  " (including dynamic extension): "+ce.toString());
            }
            catch (Exception e){
               System.err.println("IACCESS: EXCEPTION: JBOSS.handshakeCompleted: "+e.toString());
            }

           }
        });

        try
        {
           // Stop sets the flag and then connects here. That connection is closed before any read,
           // so no handshake or request parsing is done for it.
           if (stopWorking == false)
           {
              //So we have a result....
              InputStream inStream = SocketWaitingResult.getInputStream();

              // A new buffer for each request, read until its end marker, the end of the stream
              // or a full buffer
              byte[] Buffer = new byte[RequestLength];
              int Count = 0, Read;
              // Reading stops at the -1 end marker written by GetRawRequest, at a full buffer, or
              // at end of stream. Count == 0 guards Buffer[-1]. Requests longer than RequestLength
              // are cut at 1024 bytes.
              while ((Count == 0 || Buffer[Count - 1] != -1) && Count < RequestLength
                     && (Read = inStream.read(Buffer, Count, RequestLength - Count)) > 0)
                  Count += Read;

              // Make a request data structure with the flow
              TRequest Request = GetTRequest(Buffer);

              // GetTRequest returns null on a malformed buffer. The exception that follows here is
              // caught below, and the loop goes on to the next connection.
              System.out.println("IACCESS: Received Request over SSL: " + Request.ServiceRequest);

              AccessDispatcher.receiveRequest(Request,SocketWaitingResult);
           }
           else
           {
              // Closing current connection and the serverSocket
              SocketWaitingResult.close();
              serverSocket.close();
              return;
           }
        }
        catch (Exception e)
        {
        	System.err.println("IACCESS: EXCEPTION: JBOSS.run");
        	e.printStackTrace();
          iAccessDispatcher.logger.logp(Level.SEVERE,"JBOSS","runSSL",
                    "Thread: "+Thread.currentThread().getName()+ "; EXCEPTION: "+ e.toString());
        }
      }
    }
    catch (Exception e1)
    {
    	System.err.println("IACCESS: EXCEPTION: JBOSS.run");
    	e1.printStackTrace();
      iAccessDispatcher.logger.logp(Level.SEVERE,"JBOSS","runSSL",
                "Thread: "+Thread.currentThread().getName()+ "; EXCEPTION: "+ e1.toString());
    }
  }

  /**
   * Sends the response to a received request over the specified SSLSocket:
   * the requested credential, or a "grant"/"deny" decision for a service
   * request (with a SAML assertion when available).
   * @param Request: The request being answered
   * @param Result: The decision (iAccessNegotiation.grant means granted)
   * @param s: The SSLSocket that should be used to send the Response back
   * @throws Exception
   *
   */
  public static void sendResponseSSL(TRequest Request,int Result,SSLSocket s) throws Exception
  {
      // The answer is one unframed string ended by closing the socket; the peer's sendRequestSSL
      // reads until end of stream.
      String toSend = "deny"; //A String that contains the message to be sent...
	  String samlAssertion = null;
      String certFilePath = null;

      try
      {
          // A granted credential request answers with the certificate file contents. If no file is
          // known, the answer falls back to "deny".
          if ((Result==iAccessNegotiation.grant)&&(!(Request.IsService)))
          {
              certFilePath = CertificateManager.getCertFilePath(Request.ServiceRequest);
              if (certFilePath==null)
              {
                  System.err.println("IACCESS: ERROR SEVERE: certificates and policies are not consistent: " + Request.ServiceRequest);
                  Result = iAccessNegotiation.deny;
              }
              else
              {
                  toSend = CertificateManager.getCertificateFromFile(certFilePath);
              }
          }
          else if (Request.IsService)
          {
              if (Result == iAccessNegotiation.grant)
              {
                  toSend = "grant";
                  // A SAML assertion is appended only when the identity has a known X500 name and
                  // an assertion is produced; otherwise the answer is a bare "grant".
                  String X500Name = UserProfile.getX500Name(Request.Identity) ;
                  if(X500Name != null){

                      samlAssertion = CertificateManager.accessDecisionToSAML(Result,Request.ServiceRequest,Request.SessionID,X500Name,
                              TSessionInfo.AccessDecisionTimeValidity);

                      if(samlAssertion != null){
                          toSend += samlAssertion;

					     // writing saml token to log
                          File logDir = new File(System.getProperty("user.dir")+ TSessionInfo.ActualFileSeparator +
								"log");
                          // SessionID becomes part of the file name. The token is written only if
                          // the canonical path resolves inside log.
                          File tokenFile = new File(System.getProperty("user.dir")+ TSessionInfo.ActualFileSeparator +
								"log"+ TSessionInfo.ActualFileSeparator +
                                Request.SessionID+"_SAMLToken.xml");
                          // The trailing separator stops a sibling directory such as "log2" from
                          // passing the prefix test.
                          String logDirPath = logDir.getCanonicalPath() + File.separator;

                          if (tokenFile.getCanonicalPath().startsWith(logDirPath))
                          {
                              try (FileOutputStream fout = new FileOutputStream(tokenFile)) {

						      fout.write(
				                new String(CertificateManager.decodeCertificate(samlAssertion)).getBytes());
                              }
                          }
                          else
                          {
                              System.err.println("IACCESS: ERROR: JBOSS.sendResponseSSL: SAML token file " +
                                      "is not inside the log directory for session: " + Request.SessionID);
                          }
					   }
				    }
                 }
                 else
			    {
				  toSend = "deny";
			   }
          }

          // Writing out
          System.out.println("IACCESS: Sending Response over SSL for: "+Request.ServiceRequest+":"+Result);
          System.out.println("IACCESS: ---------: begin :----------");
          System.out.println(toSend);
          System.out.println("IACCESS: ---------: end :----------");

          s.getOutputStream().write(toSend.getBytes());

          // Closing marks the end of the response for the reader.
          s.close();
      }
      catch(Exception e)
      {
          System.err.println("IACCESS: EXCEPTION: JBOSS.sendResponseSSL: "+ e);
          if (s != null)
          {
              s.close();
          }
      }
  }

  /**
   * Sends the given request to the other peer over SSL and checks the
   * response: a "grant"/"deny" decision for a service request, or a
   * credential that must match the requested one.
   * @param Request: The request to be sent from Engine
   * @param inetAddress: The address of the receiver
   * @return A String containing the Result of the call
   * @throws Exception
   *
   */
  public static String sendRequestSSL(TRequest Request, InetAddress inetAddress) throws Exception
  {
	  SSLSocket s = null;
      try
      {
          TRequest newRequest = null;
          SSLSocketFactory sf = ctx.getSocketFactory();

          s = (SSLSocket)(sf.createSocket(
                  inetAddress,((TSessionInfo) iAccessDispatcher.SessionInfoTable.get(Request.SessionID)).TCPportOut));

          // Each side has its own any-value term for the holder; the peer expects its own term in
          // the request.
          String credPositiveTerm = TSessionInfo.CredAnyValueTerm;
          String credAnyTerm = ((TSessionInfo) iAccessDispatcher.SessionInfoTable.get(Request.SessionID)).
                  GetCredAnyValueTermOpponent() ;

          //replace our own any-value term in the holder part with the opponent's one
          if (!(Request.IsService) && (Request.ServiceRequest.startsWith(credPositiveTerm)))
          {
              // A copy is changed so the caller's Request keeps our term; the wildcard test
              // further down relies on that. For example, "<ours>,A,I" is sent as "<theirs>,A,I".
              // ServiceRequest must contain a comma, or substring(-1) throws and null is returned.
              newRequest = new TRequest(Request);
              newRequest.ServiceRequest = credAnyTerm + newRequest.ServiceRequest.substring(
                      newRequest.ServiceRequest.indexOf(","));
          }
          else
          {
              newRequest = Request;
          }

          System.out.println("IACCESS: Sending Request over SSL: " + newRequest.ServiceRequest);

          // Setting time out for response for the socket
          long validNotAfter = ((TSessionInfo) iAccessDispatcher.SessionInfoTable.get(Request.SessionID)).
                  GetValidNotAfter();
          long negStartTime = ((TSessionInfo) iAccessDispatcher.SessionInfoTable.get(Request.SessionID)).negStartTime;
          long dynamicSessionTimeExt = TSessionInfo.DynamicSessionTimeExtension;

          // Credential requests keep 0, which setSoTimeout treats as no limit. A service request
          // waits until validNotAfter + extension; for example, 10000 + 5000 ms left gives 15000.
          // A negative value throws, and the method returns null.
          long timeToWait = 0;

          if (Request.IsService)
          {
              timeToWait = validNotAfter + dynamicSessionTimeExt -
                     Calendar.getInstance().getTimeInMillis();
          }
          s.setSoTimeout((int)timeToWait);

          // Send the request to the other peer.
          s.getOutputStream().write(GetRawRequest(newRequest));

          // Reading the response. Using readLine to read the response coming from other module.
          // Reads text as a string!

          String certificateAsString = "";
          String inputLine;
          // The loop runs until the peer closes. Every line gets "\n" appended, including the last
          // one.
          BufferedReader inFromClient = new BufferedReader(new InputStreamReader(s.getInputStream()));

          inputLine = inFromClient.readLine();
          while (inputLine != null)
          {
              certificateAsString += inputLine +"\n";
              inputLine = inFromClient.readLine();
          }
          s.close();

          System.out.println("IACCESS: Received Response over SSL for: " + newRequest.ServiceRequest);
          System.out.println("IACCESS: ---------: begin :----------");
          System.out.println(certificateAsString);
          System.out.println("IACCESS: ---------: end :----------");

          //if the result is not a certificate string but a decision?
          String result = null;

          // For a service request, null means "deny" or an error. A grant returns "grant", or the
          // decoded assertion when one follows the word.
          if (certificateAsString.startsWith ("deny")||certificateAsString.startsWith ("grant"))
          {
              if (certificateAsString.startsWith ("grant"))
              {
                  result = "grant";
                  if (certificateAsString.length() > "grant".length())
                  {
                      String samlAssertion = certificateAsString.substring("grant".length());

				/* We have to decode quickly the samlAssertion here to be displayed to the client. */
                      result = new String(CertificateManager.decodeCertificate(samlAssertion));
                  }
              }
              return result;
          }
          else if(Request.IsService)
          {
              // error unsupported protocol response format...
              System.err.println("IACCESS: ERROR: SendRequestSSL: Unsupported protocol " +
              "format for a message response of a service request. " +
              "Response must begin with \"grant\" or \"deny\".");
              return null;
          }

          // When the session limit ends before validNotAfter, the credential is checked against
          // validNotAfter alone; otherwise the dynamic extension is added.
          CertificateLogical tempCertLog;
          // Verify that the certificate is valid...
          if (negStartTime+TSessionInfo.SessionTimeLimit<validNotAfter)
          {
              tempCertLog = CertificateManager.mappingToLogicalSSL(certificateAsString,validNotAfter);
          }
          else
          {
              tempCertLog = CertificateManager.mappingToLogicalSSL(certificateAsString,validNotAfter+dynamicSessionTimeExt);
          }

          // Verify that the received credential matches the requested one
          if (tempCertLog == null)
          {
              System.err.println("IACCESS: EXCEPTION: Received expired or distrusted credential.");
              // result is still null here, meaning failure.
              return result;
          }
          else
          {
              // Two or more commas mean an attribute request "Holder,Attribute,Issuer"; otherwise
              // it is "Holder,Issuer".
              int fi = Request.ServiceRequest.indexOf(',');
              int li = Request.ServiceRequest.lastIndexOf(',');

              // fill array of string from by tokenize serviceRequest
              String[] fields = Pattern.compile("\\,").split(Request.ServiceRequest);

              String Request_holder, Request_attr, Request_issuer;

              // check for wildcard usage
              if (fi<li) // attribute credential!
              {
                  // verify that the holder has an attribute (we got an ID credential!)
                  if (tempCertLog.getAttribute() == null)
                  {
                      System.err.println("IACCESS: EXCEPTION: SendRequestSSL: Requested Attribute " +
                                         "credential BUT received ID credential: " +
                                         tempCertLog.getHolder()+","+tempCertLog.getIssuer());
                      return null;
                  }
                  // serviceRequests is: Holder , Attribute , Issuer
                  Request_holder = fields[0];
                  Request_attr = fields[1];
                  Request_issuer = fields[2];

                  // is it a wildcard?
                  if (Request_holder.compareTo(credPositiveTerm)!=0)
                  {
                      // An explicit holder must match all fields exactly, and the result is a bare
                      // "grant".
                      if((Request_holder.compareTo(tempCertLog.getHolder())==0)&&
                         (Request_attr.compareTo(tempCertLog.getAttribute())==0)&&
                         (Request_issuer.compareTo(tempCertLog.getIssuer())==0))
                      {
                          result = "grant";
                      }
                      else
                      {
                          System.err.println("IACCESS: EXCEPTION: SendRequestSSL: Requested credential "
                              +Request_holder+","+Request_attr+","+Request_issuer+" BUT received "+
                              tempCertLog.getHolder()+","+tempCertLog.getAttribute()+","+tempCertLog.getIssuer());
                      }
                  }
                  else // RequestCredential LIKE '%'
                  {
                      if((Request_attr.compareTo(tempCertLog.getAttribute())==0)&&
                         (Request_issuer.compareTo(tempCertLog.getIssuer())==0))
                      {
                              // With the wildcard holder, the caller gets "grant" followed by the
                              // received credential, e.g. "grantH,A,I".
                              result = "grant"+tempCertLog.getHolder()+","+
                              tempCertLog.getAttribute()+","+tempCertLog.getIssuer();
                      }
                      else
                      {
                          System.err.println("IACCESS: EXCEPTION: SendRequestSSL: Requested credential "
                              +Request_holder+","+Request_attr+","+Request_issuer+" BUT received "+
                              tempCertLog.getHolder()+","+tempCertLog.getAttribute()+","+tempCertLog.getIssuer());
                      }
                  }
              }
              else // ID credential!
              {
                  // verify that the credential has no attribute (we got an Attribute credential!)
                  if (tempCertLog.getAttribute() != null)
                  {
                      System.err.println("IACCESS: EXCEPTION: SendRequestSSL: Requested ID " +
                                         "certificate BUT received Attribute credential: " +
                                         tempCertLog.getHolder()+","+tempCertLog.getAttribute()+
                                         ","+tempCertLog.getIssuer());
                      return null;
                  }
                  // serviceRequests is: Holder , Issuer
                  Request_holder = fields[0];
                  Request_issuer = fields[1];

                  // is it a wildcard?
                  if (Request_holder.compareTo(credPositiveTerm)!=0)
                  {
                      if((Request_holder.compareTo(tempCertLog.getHolder())==0)&&
                         (Request_issuer.compareTo(tempCertLog.getIssuer())==0))
                      {
                          result = "grant";
                      }
                      else
                      {
                          System.err.println("IACCESS: EXCEPTION: SendRequestSSL: Requested credential "
                              +Request_holder+","+Request_issuer+" BUT received "+
                              tempCertLog.getHolder()+","+tempCertLog.getIssuer());
                      }
                  }
                  else // RequestCredential LIKE '%'
                  {
                      if(Request_issuer.compareTo(tempCertLog.getIssuer())==0)
                      {
                          result = "grant"+tempCertLog.getHolder()+","+tempCertLog.getIssuer();
                      }
                      else
                      {
                          System.err.println("IACCESS: EXCEPTION: SendRequestSSL: Requested credential "
                              +Request_holder+","+Request_issuer+" BUT received "+
                              tempCertLog.getHolder()+","+tempCertLog.getIssuer());
                      }
                  }
              } // end if attribute/ID
          } // end if empty
          // Non-null only when the received credential matched the request.
          return result;
      }
      catch(Exception ex)
      {
          System.err.println("IACCESS: EXCEPTION: JBOSS.sendRequestSSL: "+ ex.toString());
          if (s != null)
          {
          s.close();
          }
          // Any exception, including a missing session entry, returns null.
          return null;
      }
  }

  /**
   * GetTRequest: Takes the raw bytes of a recieved request (which comes from a
   * SSCLSocket receiver) and transforms them back to TRequest objects.
   * (DeSerializes data)
   * @param RawRequest: the request comming from a SSLSocket in the form of bytes
   * @return The extracted TRequest structure
   */
  public static TRequest GetTRequest(byte[] RawRequest)
  {
    try
    {
      // Layout: flag byte '1' or '0', then SessionID, ServiceRequest, Identity and the
      // credentials, separated by byte 11 and ended by -1. Bytes map one to one onto chars. Fields
      // must not contain 11 or -1.
      int i = 1;              //Pointer to the RawRequest, the first byte is the service flag
      TRequest Request = new TRequest();
      Vector Credentials = new Vector();

      if((char)RawRequest[0]=='1')
      {
        Request.IsService = true;
      }
      else
      {
        Request.IsService = false;
      }

      //Get the SessionID
      do
      {
        // The do-while always takes the first byte, so each of these fields must be non-empty.
        Request.SessionID += (char)RawRequest[i];
        i++;
      }while(RawRequest[i]!=11);

      //Skip the separators
      for(;RawRequest[i]==11;i++){}

      //Get the ServiceRequest
      do
      {
        Request.ServiceRequest += (char)RawRequest[i];
        i++;
      }while(RawRequest[i]!=11);

      // Runs of separators collapse, so the 11 before the end marker yields no extra credential.
      for(;RawRequest[i]==11;i++){}

      //Get the Identity
      do
      {
        Request.Identity += (char)RawRequest[i];
        i++;
      }while(RawRequest[i]!=11);

      for(;RawRequest[i]==11;i++){}

      // With no credentials the -1 follows Identity's separator directly, and the array comes back
      // empty.
      while(RawRequest[i]!=-1)  //Get the Credentials
      {
        String CurrCredential = new String();
        do
        {
          CurrCredential += (char)RawRequest[i];
          i++;
        }while((RawRequest[i]!=-1)&&(RawRequest[i]!=11));
        for(;RawRequest[i]==11;i++){}

        Credentials.addElement(CurrCredential);
      }

      //Transfer the Credentials Vector to String[]
      Request.Credentials = new String[Credentials.size()];
      for(int ii=0;ii<Credentials.size();ii++)
      {
        Request.Credentials[ii] = (String)Credentials.get(ii);
      }
      return Request;
    }//try
    catch(Exception e)
    {
      iAccessDispatcher.logger.logp(Level.SEVERE,"JBOSS","GetRequest",
                          "Thread: "+Thread.currentThread().getName()+ "; Error: "+e.toString());
      return null;
    }
  }

  /**
   * GetRawRequest: The instance of TRequest class is not suitable to send
   * requests over SSL, so this method must be applied to the TRequest message
   * to serialize it to a RawByte arrayp.
   * @param Request: The origin request
   * @return The serialized request
   */
  public static byte[] GetRawRequest(TRequest Request)
  {
    try
    {
      // Example: service flag, "S1", "H,I", "X", {"C"} gives '1' 'S' '1' 11 'H' ',' 'I' 11 'X' 11
      // 'C' 11 -1. Returns null on any exception, for example null Credentials.
      String RawRequest = new String();
      if(Request.IsService)
      {
        RawRequest += "1";
      }
      else
      {
        RawRequest += "0";
      }

      RawRequest += Request.SessionID;
      RawRequest += (char)11;     //This 'record' separator will help GetTRequest()
      RawRequest += Request.ServiceRequest;
      RawRequest += (char)11;
      RawRequest += Request.Identity;
      RawRequest += (char)11;
      for(int i=0;i<Request.Credentials.length;i++)
      {
        RawRequest += Request.Credentials[i];
        RawRequest += (char)11;
      }
      RawRequest += (char)11;

      //Replace the trailing separator with the end marker
      byte[] buffer = RawRequest.getBytes();
      // The last of the two trailing 11 bytes becomes -1, which run and GetTRequest treat as the
      // end of the request.
      buffer[buffer.length-1] = -1;//Marks the end of credentials list

      return buffer;
    }//try
    catch (Exception e)
    {
      iAccessDispatcher.logger.logp(Level.SEVERE,"JBOSS","GetRawRequest",
                "Thread: "+Thread.currentThread().getName()+ "; EXCEPTION: "+ e.toString());
      return null;
    }
  }

  /**
   * Stop: Method to tell this module to stop functioning (ie. This method will break
   * the loop/thread which is blocking on serverSocket.accept() ).
   */
  public void Stop()
  {
    try
    {
      // Set the flag, then connect to our own listening port so that the
      // blocking accept() returns and the loop sees the flag.
      stopWorking = true;
  	  // The flag is set first so the accept that this connection releases sees it. The volatile
  	  // flag makes the write visible to the run thread.
  	  Socket stopRequest = new Socket(
  			  InetAddress.getLocalHost().getHostName(),
            TSessionInfo.TCPportIn);
      stopRequest.close();
    }
    catch (Exception e)
    {
      iAccessDispatcher.logger.logp(Level.SEVERE,"JBOSS","Stop",
                "Thread: "+Thread.currentThread().getName()+ "; EXCEPTION: "+ e.toString());
    }
  }
}
