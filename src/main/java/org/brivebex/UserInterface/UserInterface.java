/*
 * A Swing window that gathers the parameters of an authorization request, hands them to an
 * iAccessDispatcher, and displays the dispatcher's log records. main builds the frame on the event
 * thread, creates the dispatcher with the frame's MonitorStream as its output, and fills the
 * fields from TSessionInfo defaults. Pressing the button parses the fields and starts a client
 * session through the dispatcher. The dispatcher writes byte records to MonitorStream, which
 * reformats each one, routes it to the outgoing or incoming monitor area by session ID, and
 * appends it to a per-session log file. DisplayableSessionID is the state the two paths share: the
 * button handler resets it and the stream uses it to pick the session shown as outgoing.
 */
package org.brivebex.UserInterface;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import org.brivebex.TNProtocol.TSessionInfo;
import org.brivebex.TNProtocol.iAccessDispatcher;

/**
 * Fixed-size frame whose components are all created in initComponents; the dispatcher is attached
 * from main after construction.
 */
public class UserInterface extends JFrame {
    /**
     * Set only in main after the frame is built; the button handler needs it to start sessions.
     */
    private iAccessDispatcher Dispatcher;
    private TextField Edit_DSTimeExtension;
    private TextField Edit_STimeLimit;
    private TextField Edit_ServerAddress;
    private TextField Edit_ServerPort;
    private TextField Edit_ServiceAction;
    private TextField Edit_ServiceName;
    private TextArea TextArea_ClientWorkSpace;
    private Button btn_StartNegotiations;
    private Label label1;
    private Label label2;
    private Label label3;
    private Label label5;
    private Label label6;
    private Label label7;
    private Label label8;
    private TextArea TextArea_ServerWorkSpace;
    private Label labelServer;
    private ImageIcon iaccess_logo;
    /**
     * Session whose records go to the outgoing area. "0" means none has been chosen yet, so the
     * next record that mentions an outgoing service request claims the area.
     */
    private String DisplayableSessionID = "0";
    /**
     * Directory prefix for session log files, recomputed on every record. It is "log" plus the
     * separator when that directory exists or can be made, and empty otherwise so files land in
     * the working directory.
     */
    private String logDataPathStr = "";
    /**
     * Created with the frame so it exists before main passes it to the dispatcher.
     */
    private MonitorStream OutputDataStream = new MonitorStream();
    public static String UserName = "";
    static UserInterface MyInterfaceLink=null;

    // Receives dispatcher log records, shows them in the client or server monitor
    // area depending on the session, and appends them to the session's log file.
    private class MonitorStream extends OutputStream {

        /**
         * Single bytes are dropped; only whole records passed to write(byte[]) are shown and
         * logged.
         */
        @Override
        public void write(int b) {
            
        }

        /**
         * Parses one record laid out as text with '!' separators, a closing '}', and then the
         * session ID. A third byte of '>' or '<' marks a tagged record, which is indented and
         * rewritten around the ':' in its last segment. Example: the bytes -->!REQ!sent:ok}5 give
         * Prefix tab+"-->"+tab and Segment "REQ". Message becomes Prefix+"sent ::
         * <REQ>............ok" for session "5".
         */
        @Override
        public void write(byte[] Array) {



            // Serializes records from concurrent writers so that session selection, text area
            // appends and log appends from one record do not interleave with another record's.
            synchronized (this) {

                String Message = "";
                String Prefix = "";
                String Segment = "";
                String tab = "     ";
                // True for tagged records; it controls both the prefix capture at index 2 and the
                // ':' rewrite at '}'.
                boolean flag = false;
                
                if(Array[2]=='>'){
                    Message=tab; flag=true;

                }
                 if(Array[2]=='<'){
                    Message=tab;

                    flag=true;
                }



                // Declared outside the loop because its final value, the index of '}', marks where
                // the session ID starts. With no '}' it ends at the array length and the ID is
                // empty.
                int i = 0;
                
                for (i = 0; i < Array.length; i++) {



                    // Each '!' moves the text gathered so far into Segment and starts over.
                    // After several '!', only the segment before the last one is kept.
                    if (Array[i] == '!') {

                        Segment = Message;
                        Message = "";

                    } else {

                        if (Array[i] == '}') {

                            if(flag){

                                // Splits the text after the last '!' at each ':'. Only st[0] and
                                // st[1] are used, so anything after a second ':' is dropped.
                                String[] st= Pattern.compile(":").split(Message);

                                Message=Prefix+st[0]+" :: "+"<"+Segment+">"+"............"+st[1];
                            }
                        
                            // The '}' itself is not appended; every byte after it is read as the
                            // session ID below.
                            break;
                        }

                        // In an untagged record Message starts empty and each '!' clears it, so at
                        // '}' it holds just the text after the last '!'.
                        Message = Message + (char) Array[i];
                        
                        
                       

                        // For a tagged record, the first three bytes become the indented Prefix.
                        // Message then starts empty, so the prefix is not repeated in it.
                        if (i == 2&&flag) {

                           Prefix=Message+tab;
                           Message="";
                        }
                    }
                }
                
                String SessionID = "";

                for (int j = i + 1; j < Array.length; j++) {
                    SessionID = SessionID + (char) Array[j];
                }

                // After a reset, only the first record containing "outgoing service request"
                // claims the outgoing area. The banner is written once, just before that record.
                if (DisplayableSessionID.equals("0") && Message.indexOf("outgoing service request") != -1) {

                    DisplayableSessionID = SessionID;

                    TextArea_ClientWorkSpace.setText(TextArea_ClientWorkSpace.getText() + "*** NEW SESSION <" + SessionID + "> ***" + "\n");

                }

                // Records for any other session go to the incoming area.
                if (DisplayableSessionID.equals(SessionID)) {

                    TextArea_ClientWorkSpace.setText(TextArea_ClientWorkSpace.getText() + Message + "\n");

                } else {
                    TextArea_ServerWorkSpace.setText(TextArea_ServerWorkSpace.getText() + Message + "\n");
                }

                File logDataPath = new File("log");

                // mkdir is tried only when the directory is missing. If mkdir fails, logging falls
                // back to the working directory instead of skipping the write.
                if (logDataPath.exists() || logDataPath.mkdir()) {

                    logDataPathStr = "log" + TSessionInfo.ActualFileSeparator;

                } else {

                    logDataPathStr = "";
                }

                try {
                    // Opened in append mode and closed after one line, so each record adds one
                    // line to <SessionID>.log. A record with an empty ID writes to ".log".
                    FileOutputStream out = new FileOutputStream(logDataPathStr + SessionID + ".log", true);
                    PrintStream p = new PrintStream(out);
                    p.println(Message);
                    p.close();
                } catch (Exception e) {
                    // Log write errors are only reported on stderr; the record has already been
                    // shown on screen.
                    System.err.println("IACCESS: EXCEPTION: Writing to a log file: " + e);
                }

            }
            
        }
    }

    public UserInterface() {
        initComponents();
    }

    
  
    /**
     * Builds every component at fixed pixel positions under AbsoluteLayout. A width or height of
     * -1 in AbsoluteConstraints uses the component's preferred size.
     */
    private void initComponents() {

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        btn_StartNegotiations = new java.awt.Button();
        label1 = new java.awt.Label();
        label2 = new java.awt.Label();
        label3 = new java.awt.Label();
        Edit_STimeLimit = new java.awt.TextField();
        Edit_DSTimeExtension = new java.awt.TextField();
        TextArea_ClientWorkSpace = new java.awt.TextArea();
        label5 = new java.awt.Label();
        label6 = new java.awt.Label();
        label7 = new java.awt.Label();
        label8 = new java.awt.Label();
        Edit_ServerAddress = new java.awt.TextField();
        Edit_ServerPort = new java.awt.TextField();
        Edit_ServiceAction = new java.awt.TextField();
        Edit_ServiceName = new java.awt.TextField();
        TextArea_ServerWorkSpace = new java.awt.TextArea();
        labelServer = new java.awt.Label();


        // The relative path is resolved against the working directory.
        iaccess_logo = new ImageIcon("data/iaccess_logo.png");


        JLabel logo_background = new JLabel(iaccess_logo);

        getContentPane().setLayout(new AbsoluteLayout());

        // Closing the window ends the JVM.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("iAccess Authorization Agent GUI");
        setForeground(new java.awt.Color(51, 51, 51));
        setName("ClientFrame");
        // The absolute positions assume the 800x710 frame size set at the end of this method.
        setResizable(false);

        btn_StartNegotiations.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 15));
        btn_StartNegotiations.setForeground(new java.awt.Color(0, 51, 204));
        btn_StartNegotiations.setLabel("Submit Authorization Request");
        // The listener only forwards to the handler, which does all the parsing.
        btn_StartNegotiations.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btn_StartNegotiationsActionPerformed(evt);
            }
        });
        getContentPane().add(btn_StartNegotiations, new AbsoluteConstraints(430, 130, 350, 35));
        
        getContentPane().add(logo_background, new AbsoluteConstraints(635, 2, 150, 50));
        
        label1.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 14));
        label1.setForeground(new java.awt.Color(0, 51, 204));
        label1.setText("iAccess agent hostname/IP [port]:");
        getContentPane().add(label1, new AbsoluteConstraints(70, 22, 290, 25));

        Edit_ServerPort.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 16));
        Edit_ServerPort.setBackground(java.awt.Color.WHITE);
        Edit_ServerPort.setForeground(new java.awt.Color(0, 51, 204));
        Edit_ServerPort.setName("Edit_ServerPort");
        getContentPane().add(Edit_ServerPort, new AbsoluteConstraints(525, 20, 60, -1));

        label6.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 16));
        label6.setForeground(new java.awt.Color(0, 51, 204));
        label6.setText(":");
        getContentPane().add(label6, new AbsoluteConstraints(510, 21, -1, -1));

        label2.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 14));
        label2.setForeground(new java.awt.Color(0, 51, 204));
        label2.setText("Session time limit (sec):");
        getContentPane().add(label2, new AbsoluteConstraints(70, 60, 190, 30));

        label3.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 14));
        label3.setForeground(new java.awt.Color(0, 51, 204));
        label3.setText("Session time extension (sec):");
        getContentPane().add(label3, new AbsoluteConstraints(390, 60, 210, 30));

        Edit_STimeLimit.setBackground(java.awt.Color.WHITE);
        Edit_STimeLimit.setForeground(new java.awt.Color(0, 51, 204));
        Edit_STimeLimit.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 16));
        Edit_STimeLimit.setName("Edit_SessionTimeLimit");
        getContentPane().add(Edit_STimeLimit, new AbsoluteConstraints(270, 60, 60, -1));

        Edit_DSTimeExtension.setBackground(java.awt.Color.WHITE);
        Edit_DSTimeExtension.setForeground(new java.awt.Color(0, 51, 204));
        Edit_DSTimeExtension.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 16));
        Edit_DSTimeExtension.setName("Edit_DSTimeExtention");
        getContentPane().add(Edit_DSTimeExtension, new AbsoluteConstraints(620, 60, 60, -1));

        label7.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 14));
        label7.setForeground(new java.awt.Color(0, 51, 204));
        label7.setText("iAccess Monitor :: Outgoing Service Requests");
        getContentPane().add(label7, new AbsoluteConstraints(25, 148, 370, 22));

        TextArea_ClientWorkSpace.setBackground(java.awt.Color.WHITE);
        TextArea_ClientWorkSpace.setEditable(false);
        TextArea_ClientWorkSpace.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        TextArea_ClientWorkSpace.setForeground(new java.awt.Color(0, 51, 204));
        getContentPane().add(TextArea_ClientWorkSpace, new AbsoluteConstraints(20, 170, 760, 250));

        labelServer.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 14));
        labelServer.setForeground(new java.awt.Color(0, 51, 204));
        labelServer.setText("iAccess Monitor :: Incoming Service Requests");
        getContentPane().add(labelServer, new AbsoluteConstraints(25, 426, 370, 22));

        TextArea_ServerWorkSpace.setBackground(java.awt.Color.WHITE);
        TextArea_ServerWorkSpace.setEditable(false);
        TextArea_ServerWorkSpace.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        TextArea_ServerWorkSpace.setForeground(new java.awt.Color(0, 51, 204));
        getContentPane().add(TextArea_ServerWorkSpace, new AbsoluteConstraints(20, 450, 760, 220));

        label5.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 14));
        label5.setForeground(new java.awt.Color(0, 51, 204));
        label5.setText("Service Name:");
        getContentPane().add(label5, new AbsoluteConstraints(70, 100, -1, -1));

        Edit_ServerAddress.setBackground(java.awt.Color.WHITE);
        Edit_ServerAddress.setForeground(new java.awt.Color(0, 51, 204));
        Edit_ServerAddress.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 16));
        Edit_ServerAddress.setName("Edit_ServerAddress");
        // Placeholder text; main replaces it with TSessionInfo.IPaddress before the frame is
        // shown.
        Edit_ServerAddress.setText("Enter Server IP Here");
        getContentPane().add(Edit_ServerAddress, new AbsoluteConstraints(370, 20, 133, -1));

        label8.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 14));
        label8.setForeground(new java.awt.Color(0, 51, 204));
        label8.setText("Service Action:");
        getContentPane().add(label8, new AbsoluteConstraints(390, 100, 120, 30));

        Edit_ServiceName.setBackground(java.awt.Color.WHITE);
        Edit_ServiceName.setForeground(new java.awt.Color(0, 51, 204));
        Edit_ServiceName.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 16));
        Edit_ServiceName.setName("Edit_ServiceName");
        Edit_ServiceName.setText("");
        getContentPane().add(Edit_ServiceName, new AbsoluteConstraints(200, 100, 170, -1));

        Edit_ServiceAction.setBackground(java.awt.Color.WHITE);
        Edit_ServiceAction.setForeground(new java.awt.Color(0, 51, 204));
        Edit_ServiceAction.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 16));
        Edit_ServiceAction.setName("Edit_ServiceAction");
        Edit_ServiceAction.setText("");
        getContentPane().add(Edit_ServiceAction, new AbsoluteConstraints(520, 100, 160, -1));

        // Centers the frame horizontally and pins it to the top. On a 1920-pixel-wide screen, x is
        // (1920-800)/2 = 560.
        setBounds((screenSize.width-800)/2, 0, 800, 710);

    }

    /**
     * Reads all six fields and starts a client session. A bad number, an unresolvable host or a
     * null dispatcher throws an exception, which is printed to stderr, and no session starts.
     */
    private void btn_StartNegotiationsActionPerformed(java.awt.event.ActionEvent evt) {

        try {

            // Reset first, even if parsing later throws, so that the next outgoing service request
            // record starts a new block in the outgoing area.
            DisplayableSessionID = "0";

            // Both durations are passed on exactly as typed; no unit conversion is done here.
            long SessionTimeLimit = Long.parseLong(Edit_STimeLimit.getText().trim());
            long TimeExtension = Long.parseLong(Edit_DSTimeExtension.getText().trim());
            // getByName accepts either a hostname or a literal IP address, and may perform a name
            // lookup.
            InetAddress IP_address = InetAddress.getByName(Edit_ServerAddress.getText().trim());
            int ServerPort = Integer.parseInt(Edit_ServerPort.getText().trim());
            String ServiceName = Edit_ServiceName.getText().trim();
            String ServiceAction = Edit_ServiceAction.getText().trim();

            Dispatcher.startNewSessionClient(ServiceName, ServiceAction, SessionTimeLimit, TimeExtension, IP_address, ServerPort);

        } catch (Exception e) {
            System.err.println("IACCESS: EXCEPTION: GUI: " + e);
        }

    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {


        // The frame is created, wired and shown on the AWT event thread.
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {



                UserInterface MyInterface = new UserInterface();
              
                // The dispatcher is given this window's MonitorStream, so its log records reach the
                // monitor areas. config.xml and the default log file are read from the working
                // directory. Dispatcher stays null until this line, so pressing the button
                // before it would fail with a caught exception.
                MyInterface.Dispatcher = new iAccessDispatcher(System.getProperty("user.dir") + File.separator + "config.xml", System.getProperty("user.dir") + File.separator + "log" + File.separator + "Default_iAccess_Log.log", MyInterface.OutputDataStream);


                // The TSessionInfo durations are divided by 1000 for display in the seconds the
                // labels ask for; for example, 60000 is shown as 60.
                MyInterface.Edit_STimeLimit.setText(String.valueOf(TSessionInfo.SessionTimeLimit / 1000L));
                MyInterface.Edit_DSTimeExtension.setText(String.valueOf(TSessionInfo.DynamicSessionTimeExtension / 1000L));
                MyInterface.Edit_ServerAddress.setText(TSessionInfo.IPaddress);
                MyInterface.Edit_ServerPort.setText(String.valueOf(TSessionInfo.Default_TCPportOut));
                MyInterface.Edit_ServiceName.setText("");
                MyInterface.Edit_ServiceAction.setText("");

                MyInterface.setVisible(true);

            }
        });
    }

    /**
     * When the garbage collector finalizes this frame, the JVM exits with status 1.
     */
    @Override
    protected void finalize() throws Throwable {
         System.exit(1);        
    }
}
