package org.brivebex.TNProtocol;

/**
 * Request exchanged between peers; GetRawRequest and GetTRequest convert it to and from bytes.
 */
public class TRequest
{
    public String SessionID;
    public boolean IsService;
    public String ServiceRequest;
    public String[] Credentials;
    public String Identity;

    //Constructor
    //Initialising variables
    public TRequest()
    {
        // Empty strings rather than null: GetTRequest appends to these with +=, and null would add
        // the text "null".
        SessionID      = new String();
        ServiceRequest = new String();
        Identity       = new String();
        Credentials    = new String[0];  //Empty String array
        IsService      = false;
    }

    /**
     * Constructor which takes a TRequest as argument and does deep copy
     * @param Request TRequest
     */
    public TRequest(TRequest Request)
    {
        if (Request.SessionID!=null)
           SessionID = new String (Request.SessionID);
        else
           SessionID = null;
        // Both of these must be non-null in the source; SessionID may be null.
        ServiceRequest = new String(Request.ServiceRequest);
        Identity       = new String(Request.Identity);
        // When the source array is null, Credentials stays null. The clone copies the array, but
        // the strings in it are shared.
        if(Request.Credentials!=null)
            Credentials = Request.Credentials.clone();
        IsService      = Request.IsService;
    }

    /**
     * Constructor with 4 parameters providing initialisation values
     * for data members Request
     * @param  SessionID SessionID of TRequest
     * @param  IsService IsService of TRequest
     * @param  ServiceRequest ServiceRequest of TRequest
     * @param  Identity Identity of TRequest
     */
    public TRequest(String SessionID,boolean IsService,String ServiceRequest,String Identity)
    {
        if (SessionID!=null)
            this.SessionID = new String (SessionID);
        else
            this.SessionID = null;
        this.IsService      = IsService;
        this.ServiceRequest = new String(ServiceRequest);
        this.Identity       = new String(Identity);
        // One empty credential. After GetRawRequest and GetTRequest it comes back as an empty
        // array, because the empty entry leaves only separators.
        this.Credentials    = new String[]{""};
    }

    /**
     * Constructor with (SystemAnyValueTerm as the only credential) 5 parameters
     * providing initialisation values for data members Request
     * @param  SessionID          SessionID of TRequest
     * @param  IsService          IsService of TRequest
     * @param  ServiceRequest     ServiceRequest of TRequest
     * @param  Identity           Identity of TRequest
     * @param  SystemAnyValueTerm stored as Credentials[0]
     */
    public TRequest(String SessionID,boolean IsService,String ServiceRequest,
                      String Identity,String SystemAnyValueTerm)
    {
        if (SessionID!=null)
            this.SessionID = new String (SessionID);
        else
            this.SessionID = null;
        this.IsService      = IsService;
        this.ServiceRequest = new String(ServiceRequest);
        this.Identity       = new String(Identity);
        this.Credentials    = new String[]{SystemAnyValueTerm};
    }

    /**
     * Constructor with (SystemAnyValueTerm & TCPportIn as credentials) 6 parameters
     * providing initialisation values for data members Request
     * @param  SessionID          SessionID of TRequest
     * @param  IsService          IsService of TRequest
     * @param  ServiceRequest     ServiceRequest of TRequest
     * @param  Identity           Identity of TRequest
     * @param  SystemAnyValueTerm stored as Credentials[0]
     * @param  TCPportIn          stored as Credentials[1]
     */
    public TRequest(String SessionID,boolean IsService,String ServiceRequest,
        String Identity,String SystemAnyValueTerm, int TCPportIn)
    {
        if (SessionID!=null)
            this.SessionID = new String (SessionID);
        else
            this.SessionID = null;
        this.IsService      = IsService;
        this.ServiceRequest = new String(ServiceRequest);
        this.Identity       = new String(Identity);
        // The port travels as a decimal string in the second credential slot.
        this.Credentials    = new String[]{SystemAnyValueTerm,Integer.toString(TCPportIn)};
    }
}
