/*
 * Streams a camera's MJPEG feed into an applet and draws it, with optional zoom and a
 * motion-detection block grid. It also plays the camera's audio and sends control requests over
 * HTTP. Play starts four threads that share this object's fields, and each one loops while
 * m_bImageThreadRun is set: run reads and splits the video stream, SI decodes and shows each
 * frame, TS sends queued POST requests, and AU plays the audio. run and SI pass frames through
 * imgbuf, iLength and BufferReady, which run sets when a frame is complete and SI clears when it
 * is done with it. The Set methods that talk to the camera only build a request string and raise
 * m_bIsPostDataConnect, and TS does the network work. init must run before Play, because it builds
 * the request bytes and the search pattern table that the threads use.
 */
import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

public class aplug extends Applet implements Runnable, MouseListener {
	/**
	 * imgbuf holds this many bytes. tmpbuf has 32 KB beyond it, so a read starting just below the
	 * limit still has room.
	 */
	private int				MAX_BUFFER_SIZE = 240 * 1024;

	/**
	 * Host for every connection. It is the RemoteHost parameter, or the host the applet was loaded
	 * from when that parameter is absent.
	 */
	private String      	m_sRemoteHost;
	private URL         	m_urlRemoteHost;	

	/**
	 * Every connection goes to port 80 when this is 8481 or 80, and to this port otherwise.
	 */
	private Integer			m_iRemotePort;
	
	/**
	 * Read timeout in milliseconds for the image, real-time and POST sockets. The audio socket
	 * sets none.
	 */
	private Integer			m_iTimeout;
	
	private Long			m_lPreviewFrameRate;
	
	private Long			m_lCameraInfoRefreshRate;
	
	private Double			m_dRotateAngle;
	
	/**
	 * Sent as is after "Authorization: Basic " in every request.
	 */
	private String			m_sPassword;
	private byte[]			m_baPassword;
	private String 			m_postdata;
	private String 			m_postpantiltdata;
	/**
	 * sub_idx and sub_length locate eight search patterns packed one after another in substring,
	 * and SearchString takes the pattern number as its order argument. The numbers are 0 image
	 * header, 1 frame trailer, 2 Content-length, 3 Trigger1=, 4 Trigger2=, 5 ImageUpload=, 6
	 * Date:, 7 ImageEmail=.
	 */
	private int[]			sub_idx = new int[8];
	private int[]			sub_length = new int[8];
	private byte[]			substring;
	private Thread 			m_trdCameraImage;
	private SI              m_trdCameraImageShow;		
	private TS 				m_trdTriggerState;		
	private AU    			m_trdCameraSound;			
	private Image			m_imgCamera = null;	
	private Image			m_imgProcess = null;		
	private int				iLength;
	/**
	 * Hand-off flag between run and SI. run sets it once imgbuf holds a whole frame of iLength
	 * bytes, and does not write into imgbuf again until SI clears it.
	 */
	private boolean			BufferReady = false;
	/**
	 * imgbuf receives frame bodies, and tmpbuf collects raw stream bytes while a part header is
	 * searched for.
	 */
	private byte[]			imgbuf = new byte[MAX_BUFFER_SIZE];
	private byte[]			tmpbuf = new byte[MAX_BUFFER_SIZE + 32 * 1024];
	/**
	 * Holds the reply of one GetRealTimeData call; at most 1024 bytes are kept.
	 */
	private byte[]			rcvbuf = new byte[1024];	
	
	private Socket      	m_sktClient;	// for image transferring.	
	private	DataInputStream m_Input;
	private	DataOutputStream m_Output;
	private Socket   		m_sktRealTimeData;
	private	DataInputStream	m_RealTimeDataInput;
	private	DataOutputStream	m_RealTimeDataOutput;
	private Socket   		m_sktPostData;
	private DataInputStream m_PostDataInput;
	private DataOutputStream	m_PostDataOutput;	
	
	/**
	 * Run flag of all four threads. Play sets it, and Stop and destroy clear it.
	 */
	private boolean			m_bImageThreadRun;
	private boolean			m_bRealTimeDataThreadRun;
	private boolean			m_bIsRealTimeDataConnect;
	/**
	 * True while the image socket is open. SetTriggerState, SetPanTilt and SetMotionDetect return
	 * CV_ERROR while it is false.
	 */
	private boolean			m_bIsConnect;
	/**
	 * Raised when a POST is queued; TS polls it.
	 */
	private boolean			m_bIsPostDataConnect;
	
	/**
	 * m_PostingData marks m_postdata as queued and m_PostingPanTiltData marks m_postpantiltdata.
	 * The Set methods wait for both to be clear before queuing, and TS clears them.
	 */
	private boolean			m_PostingData;
	private boolean			m_PostingPanTiltData;
	
	/**
	 * Frames decoded by SI since the last CalculateFrameRate call.
	 */
	private long            m_lNumFrames;
	private long			m_lTimerPrev;
	private long            m_lTimerNow;
	private float			m_fFrameRate;
	private int             m_imageUpload;
	private int             m_imageEmail;
	private int				m_iIOIn1;
	private int				m_iIOIn2;	
	private int				m_iIOOut1;
	private int				m_iIOOut2;
	private int				m_iSecond;
	private int				m_iMinute;
	private int				m_iHour;
	private int				m_iDate;
	private int				m_iMonth;
	private int				m_iDay;
	private int				m_iYear;
	private String			m_sTimeString = new String("2004-01-01 00:00:00");

	private byte[]			m_GetImageString;
	private byte[]			m_baCliCmdGetRealTimeData;

	private int HorizontalPosition = 0;                        //水平方向转动的角度
	private int VerticalPosition = 0;	                 //垂直方向转动的角度
    private String PositionName = new String("test");          //给位置定义的名称
    private int m_PanSingleMoveDegree = 0;	                   //水平方向的移动角度
    private int m_TiltSingleMoveDegree = 0;	                //垂直方向的移动角度    
    /**
     * Success is -1 and failure is 0, so results must be compared with these fields rather than
     * tested against zero.
     */
    private int CV_OK = -1;
    private int CV_ERROR = 0;
    
    /**
     * Zoom factor for paint. 1 shows the whole frame, and larger values show the centre 1/ratio of
     * it.
     */
    private int ratio = 1;			// no zoom
    private int scale_method = 0;
    /**
     * Size of the frame last painted; mousePressed maps clicks against it.
     */
    private int imgWidth=0;
    private int imgHeight=0;	
    private boolean drawLine = false;
    /**
     * The motion grid is block_num by block_num. block_on keeps one bit per block at row *
     * block_num + column, so a 5 by 5 grid uses bits 0 to 24.
     */
    private int block_num = 5;
    private int block_on = 0;

	/**
	 * AU plays sound only while this is nonzero.
	 */
	private int soundOn = 1;
	
	private int test_cnt = 0;


	/**
	 * Reads the applet parameters and builds the request bytes and the pattern table. Any
	 * exception, such as a missing or non-numeric RemotePort, is printed and ends init at that
	 * step, so every later step, the mouse listener included, does not happen.
	 */
	public void init() {
		try {
			
			if(this.getParameter("RemoteHost")!=null)
			{
				m_sRemoteHost = this.getParameter("RemoteHost");				                
			}
			else
			{
				m_urlRemoteHost = this.getCodeBase();
				m_sRemoteHost = m_urlRemoteHost.getHost();
			}
			
			// init parameters.
			m_iRemotePort = Integer.valueOf(this.getParameter("RemotePort"));
			
			m_iTimeout = Integer.valueOf(this.getParameter("Timeout"));
			
			m_lPreviewFrameRate = Long.valueOf(this.getParameter("PreviewFrameRate"));	
			
			m_dRotateAngle = Double.valueOf(this.getParameter("RotateAngle"));
			
			m_sPassword = this.getParameter("DeviceSerialNo");
			
			m_baPassword = m_sPassword.getBytes("8859_1");
			
			// Character i of MotionDetectionBlockSet sets bit i of block_on when it is '1', and
			// characters past the 25th are ignored. For example "10001" sets bits 0 and 4, giving
			// block_on = 17.
			if (this.getParameter("SetMotionDetection") != null) {
				if (Integer.parseInt(this.getParameter("SetMotionDetection")) > 0){
					drawLine = true;
					String bs = this.getParameter("MotionDetectionBlockSet");
					block_on = 0;
					
					if (bs != null) {
						int i = 0, l = bs.length();
						if (l > 25) l = 25;
						for (i = 0; i < l; i++)
							if (bs.charAt(i) == '1') block_on |= (1 << i);
					}
				}
			}	
			
			// Both requests put the password after "Basic " unchanged and end with a blank line,
			// so the header is complete.
			m_GetImageString = (new String("GET /MJPEG.CGI HTTP/1.0\r\nUser-Agent: user\r\nAuthorization: Basic ")).concat(m_sPassword).concat("\r\n\r\n").getBytes("8859_1");
				
			m_baCliCmdGetRealTimeData = (new String("GET /IOCONTROL.CGI HTTP/1.0\r\nUser-Agent: user\r\nAuthorization: Basic ")).concat(m_sPassword).concat("\r\n\r\n").getBytes("8859_1");
			
			String s;
			
			// The patterns are appended to one string, and each sub_idx/sub_length pair records
			// where the newest part starts and how long it is. Worked: the image header is 28
			// chars, the trailer 24 and "Content-length: " 16, so sub_idx runs 0, 28, 52, 68, 77,
			// 86, 98, 104.
			sub_idx[0] = 0;
			s = new String("Content-type: image/jpeg\r\n\r\n");
			sub_length[0] = s.length();
			sub_idx[1] = sub_length[0] ;
			
			s = s.concat("\r\n\r\n--video boundary--\r\n");
			sub_length[1] = s.length() - sub_idx[1];
			sub_idx[2] = sub_idx[1] + sub_length[1];			
			
			s = s.concat("Content-length: ");
			sub_length[2] = s.length() - sub_idx[2];			
			sub_idx[3] = sub_idx[2] + sub_length[2];
			
			s = s.concat("Trigger1=");
			sub_length[3] = s.length() - sub_idx[3];
			sub_idx[4] = sub_idx[3] + sub_length[3];
			
			s = s.concat("Trigger2=");
			sub_length[4] = s.length() - sub_idx[4];
			sub_idx[5] = sub_idx[4] + sub_length[4];
			
			s = s.concat("ImageUpload=");
			sub_length[5] = s.length() - sub_idx[5];
			sub_idx[6] = sub_idx[5] + sub_length[5];	
			
			s = s.concat("Date: ");
			sub_length[6] = s.length() - sub_idx[6];
			sub_idx[7] = sub_idx[6] + sub_length[6];	

			s = s.concat("ImageEmail=");
			sub_length[7] = s.length() - sub_idx[7];			

			substring = s.getBytes();
			
			m_lNumFrames = 0;	
				
			// Start of the first frame-rate interval.
			m_lTimerPrev = System.currentTimeMillis();
			
			m_lTimerNow = System.currentTimeMillis();
			
			m_fFrameRate = 0;
			
			m_bImageThreadRun = false;	
			
			m_bRealTimeDataThreadRun = false;
			
			m_bIsRealTimeDataConnect = false;
			
			m_bIsPostDataConnect = false;
			
			m_PostingData = false;

			m_PostingPanTiltData = false;

			this.addMouseListener(this);

		}
		catch (Exception e){
			System.err.println(e);
		}	
	}

	public void mouseClicked(MouseEvent e){
	}
	
	/**
	 * A click inside the frame last painted, while the grid is shown, toggles the bit of the block
	 * under it and queues the new block set. Worked: a 640 by 480 frame gives 128 by 96 blocks, so
	 * a click at (300, 100) falls in column 2, row 1 and flips bit 7.
	 */
	public void mousePressed(MouseEvent e){
		int mx = e.getX();
		int my = e.getY();
		int bsw = 0, bsh = 0, bx = 0, by = 0;
		
		if (drawLine && mx < imgWidth && my < imgHeight) {	// motion detection
			bsw = imgWidth / block_num;
			bsh = imgHeight / block_num;
			// The few columns and rows past the last full block belong to the last block.
			bx = Math.min(mx / bsw, block_num - 1);
			by = Math.min(my / bsh, block_num - 1);
			block_on ^= 1 << (by * block_num + bx);
			SetMotionDetect();
			return;
		}
	}
	
	public void mouseReleased(MouseEvent e){
	}
	
	public void mouseEntered(MouseEvent e){
	}
	
	public void mouseExited(MouseEvent e){
	}

	/**
	 * Clears the run flag so the thread loops end, then closes the image socket. A failure here,
	 * such as the streams not yet existing, is only printed.
	 */
	public void destroy() {
		m_bImageThreadRun = false;
		try {				
			// close socket.
			m_Input.close();
			m_Output.close();
			m_sktClient.close();					
		}
		catch (Exception e) {
			System.err.println(e);	
		}
	}
	
	/**
	 * The applet's start and stop map onto Play and Stop, so a start after a stop creates new
	 * threads.
	 */
	public void start() {
	
		Play();
	}
		
	public void stop() {
	
		Stop();
	}	

	/**
	 * Without the grid, the frame is drawn enlarged by ratio from its centre: the source rectangle
	 * is width/ratio wide and starts about (width - width/ratio)/2 in. Worked: width 640 and ratio
	 * 2 give source x 160 to 480. With the grid, m_imgProcess is drawn unzoomed instead.
	 */
	public void paint(Graphics g){
		if (m_imgCamera == null) return;

		int height = m_imgCamera.getHeight(null);
		int width = m_imgCamera.getWidth(null);
		
		imgWidth = width;
		imgHeight = height;
		
		if (drawLine == false) {
			g.drawImage(m_imgCamera,0,0,
				width, height,
				width * (ratio - 1) / ratio / 2,
				height * (ratio - 1) / ratio / 2,
				width * (ratio - 1) / ratio / 2 + width / ratio,
				height * (ratio - 1) / ratio / 2 + height / ratio, this);
		} else if (m_imgProcess != null) {
			g.drawImage(m_imgProcess, 0, 0, width, height, this);
		}
	}

	/**
	 * Skips the default background clear and paints directly.
	 */
	public void update(Graphics g){
		paint(g);
	}

	/**
	 * Body of the image thread; on any other thread it does nothing. It connects, sends the MJPEG
	 * request and splits the stream into frames, handing each to SI through imgbuf and
	 * BufferReady. On an error, or after 15 seconds without data, it closes the socket and
	 * connects again while m_bImageThreadRun holds.
	 */
	public void run(){

		int			i;
		int	    	tmp = 0;
		int         abort=0;
		boolean		bRunning = true;
		long        lLastDataRcvTime;
		
		m_bIsConnect = false;				

		int		nRead = 0;	
		int		BufPtr = 0;	
		int		nFindHeader = -1;
		int		iDataRemain = 0;
		int		iBufferAvai = 0;
		int		nFindSubstring1 = 0;
			
		if (Thread.currentThread() == m_trdCameraImage) {
			while (bRunning && m_bImageThreadRun) {
				System.gc();
					
		        try{
					if ((m_iRemotePort.intValue() == 8481) || (m_iRemotePort.intValue() == 80))
					{
						m_sktClient = new Socket(m_sRemoteHost,80);
					}
					else
					{
						m_sktClient = new Socket(m_sRemoteHost,m_iRemotePort.intValue());
					}
	        		m_sktClient.setSoTimeout(m_iTimeout);
	    	    	m_Input = new DataInputStream(m_sktClient.getInputStream());
	        		m_Output = new DataOutputStream(m_sktClient.getOutputStream());
	        	
	        		m_bIsConnect = true;

	        		m_Output.write(m_GetImageString);
	    	    }catch (IOException e){
	        	    System.err.println("<err>: Establish image connection.");	        		
	        		m_bIsConnect = false;
	        		// A failed connect is retried at once, and the loop test ends the retries once
	        		// Stop clears the flag.
	        		continue;
	    	    }
				
				// Parser state starts over for each connection. BufPtr is the fill level of
				// tmpbuf, or of imgbuf while a body is being read. nFindHeader is -1 while no part
				// header has been found, and iDataRemain counts body bytes still to come.
				nRead = 0;	
				BufPtr = 0;	
				nFindHeader = -1;
				iDataRemain = 0;
				iBufferAvai = 0;
				nFindSubstring1 = 0;
				abort = 0;
				lLastDataRcvTime = System.currentTimeMillis();
				BufferReady = false;

				frameLoop:
				while (m_bImageThreadRun){
						
		        	try{
						// wait until the display thread has taken the last frame; after Stop that
						// thread has ended and takes no more, so the wait ends too
						while (BufferReady && m_bImageThreadRun) {
							// While SI still holds imgbuf, arriving bytes are added to the end of
							// tmpbuf so the socket keeps draining. If they would pass
							// MAX_BUFFER_SIZE, tmpbuf is emptied and parsing resyncs at the next
							// header.
							iBufferAvai = m_Input.available();
							if (BufPtr + iBufferAvai > MAX_BUFFER_SIZE) {
								BufPtr = 0;
								nFindHeader = -1;
								nFindSubstring1 = 0;
								iDataRemain = 0;
							}
							if (iBufferAvai > 0) {
								nRead = m_Input.read(tmpbuf, BufPtr, iBufferAvai);
								nFindSubstring1 = 0;
								lLastDataRcvTime = System.currentTimeMillis();
								BufPtr += nRead;
							} else {
								// 15 seconds with no bytes drops the connection, which leads to a
								// reconnect.
								if (System.currentTimeMillis() - lLastDataRcvTime > 15000) {
									abort = 1;
									m_bIsConnect = false;
									BufferReady = false;
									break;
								}
							}
							Thread.sleep(2);
						}

						nFindSubstring1 = 0;

			        	while (m_bIsConnect) {
			        		try {
								// reset when the buffer overflows
								if (iDataRemain < 0 || BufPtr > MAX_BUFFER_SIZE) {
									BufPtr = 0;
									nFindHeader = -1;
									nFindSubstring1 = 0;
									iDataRemain = 0;
								}

								iBufferAvai = m_Input.available();
								if (iBufferAvai > 0) {
									// Before a header is found, bytes go to tmpbuf. After it, they
									// go straight into imgbuf at BufPtr, asking for no more than
									// iDataRemain so the next part stays in the stream.
									if (nFindHeader == -1) {
										iBufferAvai = m_Input.read(tmpbuf, BufPtr, iBufferAvai);
									} else {
										iBufferAvai = m_Input.read(imgbuf, BufPtr, iDataRemain);
									}
									nFindSubstring1 = 0;
									lLastDataRcvTime = System.currentTimeMillis();
									BufPtr += iBufferAvai;
								} else {
									if (System.currentTimeMillis() - lLastDataRcvTime > 15000) {
										abort = 1;
										break;
									}
								}
						
			        			if (BufPtr > 0) {
									if (nFindHeader == -1) {
										// A part header is a "Content-length: " match followed by
										// the image/jpeg header. A "Date: " match between them
										// gives the camera's status line.
										nFindSubstring1 = SearchString(tmpbuf, 0, BufPtr, 2);
										if (nFindSubstring1 >= 0) {
											nFindHeader = SearchString(tmpbuf, nFindSubstring1, BufPtr, 0);
											if (nFindHeader > 0) tmp = SearchString(tmpbuf, nFindSubstring1, nFindHeader, 6);
										}
										// No full header yet, so the bytes are kept and more are
										// read.
										if (nFindHeader < 0) {
											Thread.sleep(2);
											continue;
										}
										
										if (tmp > 0) {
											// The 19 characters after "Date: " become the time
											// string. The status values sit at fixed offsets from
											// the match, each an ASCII digit minus 48 ('0'):
											// offsets 33 to 36 give the email, upload and two
											// output flags, and three digits each at offsets 41
											// and 45 give the pan and tilt positions.
											m_sTimeString = new String(tmpbuf, tmp + sub_length[6], 19);

											// Skipped while a POST is queued, so the values
											// SetTriggerState just stored stay until it is sent.
											if (m_PostingData == false) {
												m_iIOOut1 = tmpbuf[tmp + 36] - 48;
												m_iIOOut2 = tmpbuf[tmp + 35] - 48;
												m_imageUpload = tmpbuf[tmp + 34] - 48;
												m_imageEmail = tmpbuf[tmp + 33] - 48;
											}

											tmp += 41;
											HorizontalPosition = 0;
											for (i = 0; i < 3; i++) {
												HorizontalPosition = HorizontalPosition * 10 + (tmpbuf[tmp + i] - 48);
											}
											
											tmp += 4;
											VerticalPosition = 0;
											for (i = 0; i < 3; i++) {
												VerticalPosition = VerticalPosition * 10 + (tmpbuf[tmp + i] - 48);
											}
										}
										
										if (nFindSubstring1 >= 0) {
											tmp = nFindSubstring1 + sub_length[2];	// move to the value of Content-length
											iBufferAvai = 0;	// iBufferAvai holds the parsed length
											// Decimal digits are summed up to the first non-digit.
											// The loop stops early once the value passes
											// imgbuf.length, so a long run of digits cannot
											// overflow int. Worked: "Content-length: 5120" gives
											// 5120.
											while (tmp < BufPtr && tmpbuf[tmp] >= 48 && tmpbuf[tmp] <=57) {
												iBufferAvai = iBufferAvai * 10 + (tmpbuf[tmp] - 48);
												tmp++;
												if (iBufferAvai > imgbuf.length) break;
											}
											
											if (iBufferAvai > imgbuf.length - sub_length[1]) {
												// frame does not fit into imgbuf: drop it and resync
												BufPtr = 0;
												nFindHeader = -1;
												nFindSubstring1 = 0;
												iDataRemain = 0;
												tmp = 0;
												Thread.sleep(2);
												continue;
											}
										
											// iDataRemain also counts the 24-byte trailer that
											// follows each image, so reading ends at the next
											// part. iLength alone is what SI decodes.
											iLength = iBufferAvai;
											iDataRemain = iBufferAvai + sub_length[1];
											tmp = 0;
											
											// nFindHeader now points at the first image byte, past
											// the image/jpeg header, and BufPtr becomes the count
											// of image bytes already in tmpbuf. Worked: a header
											// at 100 with BufPtr 1000 gives image start 128 and
											// 872 bytes in hand.
											nFindHeader += sub_length[0];
											BufPtr -= nFindHeader;
											// The frame is incomplete: the bytes in hand go to the
											// front of imgbuf, and the rest is read straight into
											// imgbuf after them.
											if (iDataRemain > BufPtr) { 
												//copy the tmpbuf to imgbuf.
												for (i = 0; i < BufPtr; i++) {
													imgbuf[i] = tmpbuf[i + nFindHeader];
												}
												iDataRemain = iDataRemain - BufPtr;
												Thread.sleep(2);		
												continue;
											} else {
												// copy the tmpbuf to imgbuf.
												for (i = 0; i < iDataRemain; i++) {
													imgbuf[i] = tmpbuf[i + nFindHeader];
												}
												// When more than four frames' worth is left over, a
												// later "Content-length: " is searched for and
												// everything before it is dropped. Otherwise the
												// leftover starts right after this frame and its
												// trailer.
												if (BufPtr > iDataRemain * 4) {
													// prevent the tmpbuf to be full
													tmp = SearchString(tmpbuf, nFindHeader + iDataRemain * 2, BufPtr - iDataRemain * 2, 2);
													if (tmp >= 0) { 
														BufPtr += nFindHeader - tmp;
														nFindSubstring1 = tmp;
														tmp = 0;												
													} else {
														BufPtr -= iDataRemain;
														nFindSubstring1 = nFindHeader + iDataRemain;
													}
												} else {
													BufPtr -= iDataRemain;
													nFindSubstring1 = nFindHeader + iDataRemain;
												}
												// Leftover bytes move to the front of tmpbuf, and
												// the wait loop and the next header search continue
												// from BufPtr.
												for (i = 0; i < BufPtr; i++) {
													tmpbuf[i] = tmpbuf[i + nFindSubstring1];
												}
												// The frame is handed to SI; continuing frameLoop
												// waits until SI clears the flag.
												BufferReady = true;	
												nFindHeader = -1;
												continue frameLoop;
											}
										}
									} else {
										// Body branch, where iBufferAvai is the count just read
										// into imgbuf. Once iDataRemain reaches zero, the frame
										// and its trailer are in imgbuf and parsing restarts with
										// an empty tmpbuf.
										iDataRemain = iDataRemain - iBufferAvai;
										if (iDataRemain <= 0) {
											BufferReady = true;	
											nFindHeader = -1;
											nFindSubstring1 = 0;
											BufPtr = 0;
											continue frameLoop;
										}
									}
					   			}
								Thread.sleep(2);
								continue;
			        		} catch (Exception e){
								abort = 1;
					        	BufferReady = false;
							}
			        		break;
				        }

						// Without an abort, the header search restarts on the same socket.
						if (abort == 0) {
							Thread.sleep(3);
							nFindHeader = -1;
							nFindSubstring1 = 0;
							continue;
						}
						m_bIsConnect = false;
			        } catch (Exception e){
			        	System.err.println("<err>: Getting image connection broken.");
			        	m_bIsConnect = false;
			        }
			        break;
		        }
		        
				// Reset to 0 until CalculateFrameRate computes it again.
				m_fFrameRate = 0;	
				
		        try{
					// close socket.
					m_Input.close();
					m_Output.close();	
					m_sktClient.close();					
					m_bIsConnect = false;
				}
				catch (Exception e)	{
					System.err.println(e);	
				}
				// Stop ends the outer loop; otherwise the thread reconnects.
				if (!m_bImageThreadRun) bRunning = false;
			}
		}
	}

    
    /**
     * This returns the first index in [foundStart, foundEnd - length] where pattern order starts
     * in buf, or -1. foundEnd is exclusive, so a match must end before it.
     */
    public int SearchString(byte[] buf, int foundStart, int foundEnd, int order) {
    	int	result = -1;
    	int	ptr, i1, i2;    	
 
    	if (foundStart < 0)	foundStart = 0;
 

    	i2 = 0;
    	i1 = sub_length[order];
    	// At each position the pattern is compared byte by byte, and a mismatch resets i2 to 0 so
    	// a partial match is not counted. Worked: pattern 2 (16 bytes) in the range 0 to 100 is
    	// tried at positions 0 to 84. A range shorter than the pattern returns -1.
    	for (ptr = foundStart; ptr < foundEnd - i1 + 1; ptr++) {
    		// find the first appearence
    		for (i2 = 0; i2 < i1; i2++) {
    			if (buf[ptr + i2] != substring[i2 + sub_idx[order]]) {
    				i2 = 0;
    				break;
    			}
    		}
    		if (i2 == i1) {
    			break;

    		}
    	}
    	if (i2 == i1) {
    		result = ptr;
    		
    	}

    	return result;
    }	

	/**
	 * This asks the camera for its outputs and switches (GET /IOCONTROL.CGI) and takes the digit
	 * after each key of the reply, unless a POST is queued.
	 */
	public int GetRealTimeData() {
		int nRead = 0, n = 0, tmp = 0;

		try {
			if ((m_iRemotePort.intValue() == 8481) || (m_iRemotePort.intValue() == 80)) {
				m_sktRealTimeData = new Socket(m_sRemoteHost,80);
			}
			else {
				m_sktRealTimeData = new Socket(m_sRemoteHost,m_iRemotePort.intValue());
			}
			m_sktRealTimeData.setSoTimeout(m_iTimeout);
			m_RealTimeDataInput = new DataInputStream(m_sktRealTimeData.getInputStream());
			m_RealTimeDataOutput = new DataOutputStream(m_sktRealTimeData.getOutputStream());
			m_RealTimeDataOutput.write(m_baCliCmdGetRealTimeData);
			// Reads until the camera closes the connection or rcvbuf is full, so only the first
			// 1024 bytes of a longer reply are kept.
			while (nRead < rcvbuf.length && (n = m_RealTimeDataInput.read(rcvbuf, nRead, rcvbuf.length - nRead)) > 0) {
				nRead += n;
			}
			m_RealTimeDataInput.close();
			m_RealTimeDataOutput.close();
			m_sktRealTimeData.close();
		}
		catch (IOException e) {
			System.err.println("<err>: Establish realtime data connection.");
			// On a connection error, the cached values keep their old contents.
			return CV_ERROR;
		}
		if (m_PostingData == false) {
			// Each value is the one ASCII digit right after its key, minus 48. A key that is
			// absent leaves its value unchanged.
			if ((tmp = SearchString(rcvbuf, 0, nRead - 1, 3)) >= 0) m_iIOOut1 = rcvbuf[tmp + sub_length[3]] - 48;
			if ((tmp = SearchString(rcvbuf, 0, nRead - 1, 4)) >= 0) m_iIOOut2 = rcvbuf[tmp + sub_length[4]] - 48;
			if ((tmp = SearchString(rcvbuf, 0, nRead - 1, 5)) >= 0) m_imageUpload = rcvbuf[tmp + sub_length[5]] - 48;
			if ((tmp = SearchString(rcvbuf, 0, nRead - 1, 7)) >= 0) m_imageEmail = rcvbuf[tmp + sub_length[7]] - 48;
		}
		return CV_OK;
	}
	  
	/**
	 * Each call ends the current measuring interval, so the result is the rate since the previous
	 * call.
	 */
	public float GetFrameRate(){
	
		CalculateFrameRate();
		System.gc();
		return m_fFrameRate;
	}
			
	public int GetMotionDetectFlag() {
		return block_on;
	}	
			
	/**
	 * Divides the frames counted by SI by the elapsed time. Worked: 30 frames over 2000 ms give
	 * 15.0. Two calls in the same millisecond divide by zero in float, giving NaN or Infinity
	 * rather than an exception.
	 */
	public void CalculateFrameRate(){
	
		try	{
			m_lTimerNow = System.currentTimeMillis();
			float	Diff = (m_lTimerNow - m_lTimerPrev);
			m_fFrameRate = m_lNumFrames * 1000.0F / Diff;
			m_lNumFrames = 0;
			m_lTimerPrev = m_lTimerNow;
		}
		catch (Exception e){
			System.err.println(e);	
		}
	}	
	
	/**
	 * Starts the display, POST, audio and image threads. While m_bImageThreadRun is set, further
	 * calls return CV_OK without starting more.
	 */
	public int Play() {
						
		if (m_bImageThreadRun == false)	{
			m_bImageThreadRun = true;
			
			m_trdCameraImageShow = new SI();
    		m_trdCameraImageShow.start();	

			m_trdTriggerState = new TS();
    		m_trdTriggerState.start();	

			m_trdCameraSound = new AU();
    		m_trdCameraSound.start();	
    			
			m_trdCameraImage = new Thread(this);
    		m_trdCameraImage.start();
 		}
  	 	return CV_OK;
	}

	/**
	 * Only clears the flag. Each thread ends at its next loop test, and the image thread also
	 * closes its socket.
	 */
	public void Stop(){
		m_bImageThreadRun = false;
	}

	public String GetRemoteHost(){
	
		return m_sRemoteHost;
	}
	
	public int GetRemotePort() {
		return m_iRemotePort;
	}
	
	/**
	 * Takes effect at the next connection each thread opens.
	 */
	public int	SetRemotePort(int a_iPort){
		
		m_iRemotePort = new Integer(a_iPort);
		return CV_OK;
	}

	public int GetTimeout() {
		return m_iTimeout;
	}
	
	public int SetTimeout(int a_iTimeout) {
		m_iTimeout = new Integer(a_iTimeout);
		return CV_OK;
	}

	public long GetPreviewFrameRate() {
		return m_lPreviewFrameRate;
	}
	
	public int SetPreviewFrameRate(long a_lPreviewFrameRate) {
		m_lPreviewFrameRate = new Long(a_lPreviewFrameRate);
		return CV_OK;
	}
	
	public double GetRotateAngle() {
		return m_dRotateAngle;
	}
	
	public int SetRotateAngle(double a_dRotateAngle){
		m_dRotateAngle = new Double(a_dRotateAngle);
		return CV_OK;
	}

    /**
     * True when the first a_iLen bytes match; both arrays must hold at least a_iLen bytes.
     */
    private boolean CompareByteArray(byte[] a_baCompareTo, byte[] a_baBufTmp, int a_iLen){
    
        int i;
        
        for(i=0;i<a_iLen;i++)
        {
            if (a_baCompareTo[i]!=a_baBufTmp[i])
            {
                return false; 
            }
        }
        return true;
    }

	public int GetIOIn1(){
		return m_iIOIn1;
	}

	public int GetIOIn2(){
		return m_iIOIn2;
	}

	public int GetImageUpload(){
		return m_imageUpload;
	}

	public int GetImageEmail(){
		return m_imageEmail;
	}

	public int GetIOOut1(){
		return m_iIOOut1;
	}
	
	public int GetIOOut2(){
		return m_iIOOut2;
	}
	
	/**
	 * Queues a POST of all four I/O settings for TS to send. It returns CV_ERROR when the image
	 * stream is down. It waits up to 15 sleeps of 20 ms (300 ms) for an earlier request to go out,
	 * and returns CV_ERROR if one is still pending. Any nonzero argument sends 1.
	 */
	public int SetTriggerState(int a_iIOOut1, int a_iIOOut2, int a_ImageUpload, int a_ImageEmail){
            	
    	int cnt = 0;
     	if (m_bIsConnect == false)
    		return CV_ERROR;
    	
    	while(m_PostingData || m_PostingPanTiltData ){
      	    cnt++;
      	    if (cnt > 15)
      	    	return CV_ERROR;
        	try{
        		Thread.currentThread().sleep(20);
      	  		} 
      	  	catch( Exception e ) {}
       	}
       	
       	m_PostingData = true;
		
		m_bIsRealTimeDataConnect = false;

		// Content-length 52 is fixed because the body length never changes: 11 + 11 + 14 bytes for
		// the first three pairs and 16 for the last with its blank line.
		m_postdata = new String("POST /IOCONTROL.CGI HTTP/1.0\r\n");
		m_postdata = m_postdata.concat("Content-length: 52\r\n");
		m_postdata = m_postdata.concat("User-Agent: user\r\nAuthorization: Basic ");
		m_postdata = m_postdata.concat(m_sPassword);
		m_postdata = m_postdata.concat("\r\n\r\n");
		
		if(a_iIOOut1 == 0)
			m_postdata = m_postdata.concat("Trigger1=0&");
		else
			m_postdata = m_postdata.concat("Trigger1=1&");
		
		if(a_iIOOut2 == 0)
			m_postdata = m_postdata.concat("Trigger2=0&");
		else
			m_postdata = m_postdata.concat("Trigger2=1&");

		if(a_ImageUpload == 0)
			m_postdata = m_postdata.concat("ImageUpload=0&");
		else
			m_postdata = m_postdata.concat("ImageUpload=1&");

		if(a_ImageEmail == 0)
			m_postdata = m_postdata.concat("ImageEmail=0\r\n\r\n");
		else
			m_postdata = m_postdata.concat("ImageEmail=1\r\n\r\n");
		
		// The cached values change now, before the POST goes out. run and GetRealTimeData leave
		// them alone while m_PostingData is set.
		m_iIOOut1 = a_iIOOut1;
		m_iIOOut2 = a_iIOOut2;
		m_imageUpload = a_ImageUpload;
		m_imageEmail = a_ImageEmail;
		m_bIsPostDataConnect = true;
    		
    	return CV_OK;
    }
    
	/**
	 * Each of these setters resends the other three cached values with one changed.
	 */
	public int SetIOOut1(int a_iIOOut1){
	
		return SetTriggerState(a_iIOOut1, m_iIOOut2,m_imageUpload, m_imageEmail);
	}

	public int SetIOOut2(int a_iIOOut2){
	
		return SetTriggerState(m_iIOOut1, a_iIOOut2,m_imageUpload, m_imageEmail);
	}
	
	public int SetImageUpload(int a_iImageUpload){
	
		return SetTriggerState(m_iIOOut1, m_iIOOut2, a_iImageUpload, m_imageEmail);
	}

	public int SetImageEmail(int a_iImageEmail){
	
		return SetTriggerState(m_iIOOut1, m_iIOOut2,m_imageUpload, a_iImageEmail);
	}

	public int	GetYear(){
	return m_iYear;
	}

	public int	GetMonth(){
		return m_iMonth;
	}

	public int	GetDay(){
		return m_iDay;
	}

	public int	GetDate(){
		return m_iDate;
	}
	
	public int	GetHour(){
		return m_iHour;
	}

	public int	GetMinute(){
		return m_iMinute;
	}
	
	public int	GetSecond(){
		return m_iSecond;
	}
	
	public String GetTimeString(){
		return m_sTimeString;
	}
	
	public String GetVersion()
	{
		return "20030123";
	}
	
	public boolean GetIsConnect(){
		return m_bIsConnect;
	}
	
	public int GetHorizontalPosition() {
		return HorizontalPosition;
	}
	
	public int GetVerticalPosition() {
		return VerticalPosition;
	}
		
	/**
	 * Queues a POST to the pan-tilt CGI, with the same wait rules as SetTriggerState. a_iOperation
	 * picks the body: 1 single step using the stored step degrees, 2 move to preset, 3 store the
	 * current position under PositionName, 4 clear a preset, 5 swing mode. Any other value sends
	 * only the closing blank line.
	 */
	public	int SetPanTilt(int a_iOperation, int a_iValue){
		int cnt = 0;
     	if (m_bIsConnect == false)
    		return CV_ERROR;
    	
    	while(m_PostingData || m_PostingPanTiltData){
      	    cnt++;
      	    if (cnt > 15)
      	    	return CV_ERROR;
        	try{
        		Thread.currentThread().sleep(20);
      	  		} 
      	  	catch( Exception e ) {}
       	}
       	
       	m_PostingPanTiltData = true;
		m_bIsRealTimeDataConnect = false;
		
		m_postpantiltdata = new String("POST /PANTILTCONTROL.CGI HTTP/1.0\r\n");
		String body = new String("");
		switch (a_iOperation){
			case 1:
				body = body.concat("PanSingleMoveDegree=").concat(Integer.toString(m_PanSingleMoveDegree,10));
				body = body.concat("&TiltSingleMoveDegree=").concat(Integer.toString(m_TiltSingleMoveDegree,10));
				body = body.concat("&PanTiltSingleMove=").concat(Integer.toString(a_iValue,10));
				break;
			case 2:
				body = body.concat("PanTiltPresetPositionMove=").concat(Integer.toString(a_iValue,10));
				break;
			case 3:
				// Uses the pan and tilt last parsed from the stream's status line, and
				// PositionName goes into the body unencoded.
				body = body.concat("PanTiltHorizontal=").concat(Integer.toString(HorizontalPosition,10));
				body = body.concat("&PanTiltVertical=").concat(Integer.toString(VerticalPosition,10));
				body = body.concat("&SetName=").concat(PositionName);
				body = body.concat("&SetPosition=").concat(Integer.toString(a_iValue,10));
				break;
			case 4:
				body = body.concat("ClearPosition=").concat(Integer.toString(a_iValue,10));
				break;
			case 5:
				body = body.concat("PanTiltSwingMode=").concat(Integer.toString(a_iValue,10));
				break;
			default:
				break;
		}
		// Content-length counts the body together with its closing blank line. Worked: operation 2
		// with value 3 gives "PanTiltPresetPositionMove=3" plus 4 bytes, 31 in all.
		body = body.concat("\r\n\r\n");
		String temp = Integer.toString(body.length(),10);
		m_postpantiltdata = m_postpantiltdata.concat("Content-length: ");
		m_postpantiltdata = m_postpantiltdata.concat(temp);
		m_postpantiltdata = m_postpantiltdata.concat("\r\n");
		m_postpantiltdata = m_postpantiltdata.concat("User-Agent: user\r\nAuthorization: Basic ");
		m_postpantiltdata = m_postpantiltdata.concat(m_sPassword);
		m_postpantiltdata = m_postpantiltdata.concat("\r\n\r\n");
		m_postpantiltdata = m_postpantiltdata.concat(body);
			
		m_bIsPostDataConnect = true;
		
    		
    	return CV_OK;
	}
	
	public int MovePanTiltDegree(int a_iPositionNo){
		return SetPanTilt(1,a_iPositionNo);
	}
		
	public int MovePanTiltPosition(int a_iPositionNo){
		return SetPanTilt(2,a_iPositionNo);
	}
	
	public int SetPosition(int a_iPositionNo){
		return SetPanTilt(3,a_iPositionNo);
	}
	
	public int ClearPosition(int a_iPositionNo){
		return SetPanTilt(4,a_iPositionNo);
	}
	
	public int SwingMode(int a_iMode){
		return SetPanTilt(5,a_iMode);
	}
	
	public int PanSingleMoveDegree(int a_iDegreeNo) {
		m_PanSingleMoveDegree = a_iDegreeNo;
		return CV_OK;
	}
	
	public int TiltSingleMoveDegree(int a_iDegreeNo) {
		m_TiltSingleMoveDegree = a_iDegreeNo;
		return CV_OK;
	}
	
	public int SetName(String a_string) {
		PositionName = new String(a_string);
		return CV_OK;
	}

	public int Zoom(int rat) {
		ratio = rat;
		return CV_OK;
	}

	public int SetSound(int s) {
		soundOn = s;
		return CV_OK;
	}

	/**
	 * Queues the block set as a POST to motion.cgi, one '0' or '1' per block in bit order, the
	 * same layout init reads. It goes out as m_postdata, so it shares that queue slot with
	 * SetTriggerState. Worked: 40 bytes of keys, 25 digits and 4 line-end bytes give
	 * Content-length 69.
	 */
	public int SetMotionDetect() {
    	int cnt = 0;
		String mdBuf = new String("");
     	if (m_bIsConnect == false) 	return CV_ERROR;
    	
    	while(m_PostingData || m_PostingPanTiltData){
      	    cnt++;
      	    if (cnt > 15)	return CV_ERROR;
        	try{
        		Thread.currentThread().sleep(20);
      	  		} 
      	  	catch( Exception e ) {}
       	}
       	
       	m_PostingData = true;
		
		mdBuf = mdBuf.concat("ConfigTemp=Java&MotionDetectionBlockSet=");
		for (int i = 0; i < 25; i++) 
			mdBuf = mdBuf.concat((block_on & (1 << i)) != 0 ? "1" : "0");

		mdBuf = mdBuf.concat("\r\n\r\n");
		
		m_postdata = new String("POST /motion.cgi HTTP/1.0\r\n");
		m_postdata = m_postdata.concat("Content-length: ");
		String temp = Integer.toString(mdBuf.length(),10);
		m_postdata = m_postdata.concat(temp);
		m_postdata = m_postdata.concat("\r\n");
		m_postdata = m_postdata.concat("User-Agent: user\r\nAuthorization: Basic ");
		m_postdata = m_postdata.concat(m_sPassword);
		m_postdata = m_postdata.concat("\r\n\r\n");
		m_postdata = m_postdata.concat(mdBuf); 
		m_bIsPostDataConnect = true;
		
    	return CV_OK;
	}	

    /**
     * Writes into tmp_CompareTo a 20-byte transform of a_baPasswordEncryption, keyed by
     * a_baChallengeKey, which must hold at least 80 bytes. In each of two rounds j, byte i is
     * first XORed with key byte i + 20j. If the result has bit 0 set, its low nibble is XORed with
     * the low nibble of key byte i + 20j + 40. If it has bit 4 set, its high nibble is XORed with
     * that key byte's high nibble.
     */
    public void ComputePasswordEncryption20(	byte[] tmp_CompareTo, 
                                                byte[] a_baPasswordEncryption, 
                                                byte[] a_baChallengeKey )
    {

		int i = 0 ;
		int j = 0 ;
        for (i = 0; i < 20; i++)
            tmp_CompareTo[i] = a_baPasswordEncryption[i];


		byte tmp = 0;        
        for (j = 0; j < 2; j++)
        {
            for (i = 0; i < 20; i++)
            {
                tmp_CompareTo[i] = (byte) (tmp_CompareTo[i] ^ a_baChallengeKey[i + (j * 20)]);
	
                byte bytL = (byte)(tmp_CompareTo[i]&15);
                byte bytH = (byte)(tmp_CompareTo[i]&240);
					
				if ((tmp_CompareTo[i] & 1) != 0)
                {
                    tmp = (byte)(bytL ^ a_baChallengeKey[i + (j * 20) + 40]);
                    bytL = (byte)(15 & tmp);
                }
                if ((tmp_CompareTo[i] & 0x10) != 0)
                {
                    tmp = (byte)(bytH ^ a_baChallengeKey[i + (j * 20) + 40]);
                    bytH = (byte)(240 & tmp);
                    
                }
                tmp_CompareTo[i] = (byte)(bytH | bytL);
            }
        }
    }
    
	    
	/**
	 * Display thread: turns each frame that run completes into an Image, builds the grid overlay
	 * when asked, and repaints.
	 */
	class SI extends Thread{

    /**
     * Copies the current frame's pixels and paints grid lines, plus a dotted pattern over enabled
     * blocks, in blue (the low byte of the default ARGB value), keeping each pixel's alpha. The
     * result is stored in m_imgProcess. An interrupted grab clears m_imgProcess and returns false.
     */
    public boolean	CreateBlockImage(){
		int height = m_imgCamera.getHeight(null);
		int width = m_imgCamera.getWidth(null);
		int[] pixels = new int[width * height];		
		int bw = width / block_num;
		int bh = height / block_num;
		int i = 0, j = 0, k = width * 2, l = 0, m = 0;
		int x = 0, x2 = 0, y = 0;
		PixelGrabber	pg;
		
		pg = new PixelGrabber(m_imgCamera, 0, 0, width, height, pixels, 0, width);

		try {
			pg.grabPixels();
		} catch (InterruptedException ee) {
			m_imgProcess = null;	
			return false;
		}
		
		// grid lines between the blocks
		for (j = 0; j < height; j++) {
			// Every bh-th row after the first starts a horizontal line of k = 2 * width pixels, so
			// two rows are painted. Other rows get a 2-pixel vertical line at each inner block
			// edge bw * l.
			if (j > 0 && (j % (bh)) == 0) {
				for (l = 0; l < k; l++) {
					pixels[j * width + l] = (pixels[j * width + l] & 0xff000000) | 0x000000ff;
				}
			} else {
				for (l = 1; l < block_num; l++) {
					pixels[j * width + bw * l] = (pixels[j * width + bw * l] & 0xff000000) | 0x000000ff;
					pixels[j * width + bw * l + 1] = (pixels[j * width + bw * l] & 0xff000000) | 0x000000ff;
				}
			}
		}
		// dotted pattern over the enabled blocks
		m = block_num * block_num;
		for (l = 0; l < m; l++) {		
			// Block l sits at column l % block_num and row l / block_num, the same bit order that
			// mousePressed and SetMotionDetect use. Inside it, every 8th row is painted across and
			// the other rows get a dot every 8 pixels.
			if (((block_on >> l) & 0x1) != 0) {
				x = (l % block_num) * bw;
				x2 = x + bw;
				y = (l / block_num) * bh;
				for (j = y, k = y + bh; j < k; j++) {
					if (j > y && (j % 8) == 0) {
						for (i = x; i < x2; i++) {
							pixels[j * width + i] = (pixels[j * width + i] & 0xff000000) | 0x000000ff;
						}
					} else {
						for (i = x + 8; i < x2; i += 8) {
							pixels[j * width + i] = (pixels[j * width + i] & 0xff000000) | 0x000000ff;
						}
					}
				}
			}
		}
		m_imgProcess = createImage(new MemoryImageSource(width, height, pixels, 0, width));
		if (m_imgProcess == null) {
			return false;
		} else {
			return true;
		}
	}
		
	public void run() {
	
     	long          newTime;
            			
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

		// Any exception, an interrupted sleep included, ends the display thread without a message.
		try {
			frameLoop:
	  		while (m_bImageThreadRun) {				  
				
				if (BufferReady) {
					newTime = System.currentTimeMillis();
					// Only iLength bytes of imgbuf are decoded, so the trailer after them is left
					// out.
					m_imgCamera = Toolkit.getDefaultToolkit().createImage(imgbuf, 0, iLength);
					m_lNumFrames++;
					if (m_imgCamera != null) {
						// prepareImage starts decoding and reports when it is done. A frame not
						// ready within 35 ms is dropped, and the flag is cleared so run can fetch
						// the next one.
						while (Toolkit.getDefaultToolkit().prepareImage(m_imgCamera, -1, -1, null) == false) {
							Thread.sleep(1);	
							if (System.currentTimeMillis() - newTime > 35) {
								BufferReady = false;
								Thread.sleep(2);
								continue frameLoop;
							}
						}

						if (m_imgCamera != null) {
							// draw a block image for motion detection
							if (drawLine && !CreateBlockImage()) {
								BufferReady = false;
								Thread.sleep(2);
								continue;
							}
							
							Thread.sleep(3);
							repaint();
						}
					}
					// Clearing the flag lets run write the next frame into imgbuf.
					BufferReady = false;
	  			}
	  			Thread.sleep(2);
			}
		} catch(Exception e) {
			}
		}
	}
	
  /**
   * POST thread: every 30 ms it sends the queued request, if any, on a new connection.
   */
  class TS extends Thread {
	public void run() {
 
    	while (m_bImageThreadRun) {				  
    		if (m_bIsPostDataConnect)	PostData();
			try {
	    		Thread.currentThread().sleep( 30 );	
			} catch( Exception e ) {}
      	}
	}
	
	/**
	 * Opens a connection and writes the pending request, choosing m_postdata when both are set. It
	 * then waits for the first reply bytes without using them, and closes. A connect failure drops
	 * both pending requests.
	 */
	public void PostData() {
    	int cnt = 0;
		byte[] TmpPostBuf = new byte[512];		
	
		try{
			if ((m_iRemotePort.intValue() == 8481) || (m_iRemotePort.intValue() == 80)){
				m_sktPostData = new Socket(m_sRemoteHost,80);
			}
			else{
				m_sktPostData = new Socket(m_sRemoteHost,m_iRemotePort.intValue());
			}
			m_sktPostData.setSoTimeout(m_iTimeout);
	  	    m_PostDataInput = new DataInputStream(m_sktPostData.getInputStream());
	   	    m_PostDataOutput = new DataOutputStream(m_sktPostData.getOutputStream());
		}
		
		catch (Exception e) {
	        System.err.println("<err>: Establish realtime data connection.");	        		
			m_bIsPostDataConnect = false;
			m_PostingData = false;
			m_PostingPanTiltData = false;
			return;
		}
		try{
			if (m_PostingData) {
				byte[] posttext = m_postdata.getBytes("8859_1");		
			   	m_PostDataOutput.write(posttext);
			   	m_PostingData = false;
			} else if (m_PostingPanTiltData) {
				byte[] posttext = m_postpantiltdata.getBytes("8859_1");		
			   	m_PostDataOutput.write(posttext);
			   	m_PostingPanTiltData = false;			
			}
			
			cnt = 0;
			int a_iRecivedLength = 0;
			// Up to 21 reads with 10 ms pauses; the reply is only waited for, not parsed.
			while(a_iRecivedLength <= 0 )
			{         
	    		a_iRecivedLength = m_PostDataInput.read(TmpPostBuf, 0, 512);
	    		if (a_iRecivedLength > 0) break; 
	    		cnt++;
	    		if (cnt > 20) break;
				Thread.currentThread().sleep(10);
			} 
		}
		catch(Exception e) {
			System.err.println(e);
		}
		try {
			m_PostDataInput.close();
			m_PostDataOutput.close();
			m_sktPostData.close();
		} catch (Exception e){
			System.err.println(e);			
		}	
		// If a request is still pending, the flag stays raised and the next poll sends it.
		if (!m_PostingData && !m_PostingPanTiltData) m_bIsPostDataConnect = false;
	}
		
  }
    
  /**
   * Audio thread: while sound is on, it requests audio.cgi, finds the WAV header after the HTTP
   * header, opens a matching line and streams PCM into it. After any error it connects again.
   */
  class AU	extends Thread {
	// Size of the byte array used to temporarily read in data 
	int ExternalBufferSize = 64000; 
	// Size of the sound buffer used to transfer data to the
	// sound system. 
	int InternalBufferSize = 64000; 

	SourceDataLine		line = null;
	String				sTmp;
	Socket   			m_sktSound;
	DataInputStream		m_soundInput;
	DataOutputStream	m_soundOutput;
    int 				nRead = 0;
	int					retry = 0;
	boolean				sound_off = false;
	byte				rData[] = new byte[ExternalBufferSize];
	byte[]  			m_GetSoundString;		
	
	public void	run() {
		sTmp = new String("GET /audio.cgi HTTP/1.0\r\nUser-Agent: user\r\nAuthorization: Basic ");
		sTmp = sTmp.concat(m_sPassword);		
		sTmp = sTmp.concat("\r\n\r\n");
				
		while(m_bImageThreadRun) {   
			if (soundOn == 0) {
				try {
					Thread.sleep( 30 );	
					continue;	
				}
				catch( Exception e ) {
					System.err.println(e);
					continue;
				}
			}
			
				// Socket Connection of Audio
			try {
	
				Thread.sleep( 100 );	
				m_GetSoundString = sTmp.getBytes("8859_1");
	
				if ((m_iRemotePort.intValue() == 8481) || (m_iRemotePort.intValue() == 80)){
					m_sktSound = new Socket(m_sRemoteHost,80);
				}
				else{
					m_sktSound = new Socket(m_sRemoteHost,m_iRemotePort.intValue());
				}
	           	// No read timeout, so a read waits for data, end of stream or a closed socket.
	           	m_sktSound.setSoTimeout(0);
	           	m_sktSound.setKeepAlive(true);
			    m_soundInput = new DataInputStream(m_sktSound.getInputStream());
	      	  	m_soundOutput = new DataOutputStream(m_sktSound.getOutputStream());		
		
		      	m_soundOutput.write(m_GetSoundString);

				nRead = 0;
				int i = 0;
				boolean bFindHeader = true;
				// read until the end of the HTTP header followed by "RIFF"
				while(bFindHeader)
				{         
		    		// Each pass adds to rData and rescans from the start for a blank line followed
		    		// by "RIFF".
		    		int n = m_soundInput.read(rData, nRead, rData.length - nRead);
		    		nRead = (n == -1) ? -1 : nRead + n;
		    		for(i=0; i < nRead-7; i++)
		    		{
		    			if ( (rData[i] == 0x0d) && (rData[i+1] == 0x0a) && (rData[i+2] == 0x0d) && (rData[i+3] == 0x0a) && (rData[i+4] == 0x52) && (rData[i+5] == 0x49) && (rData[i+6] == 0x46) && (rData[i+7] == 0x46) ) {
		    				bFindHeader = false;
							// i now points at the "R" of RIFF, the start of the WAV header.
							i = i + 4;
			    			break;
		    			}
		    		}
					if (nRead == -1) 				throw new IOException("audio stream ended before its header");
					Thread.sleep(3);
				}
	
				// These are unsigned little-endian fields of the canonical WAV header: channels at
				// 22, sample rate at 24 and bits per sample at 34, with sample data starting at 44.
				// audioformat.wavefmtex.dwsamplespersec; 
				final long sampleRate = ((long)(rData[i+24]&0xff)<<0) + ((long)(rData[i+25]&0xff)<<8) + ((long)(rData[i+26]&0xff)<<16) + ((long)(rData[i+27]&0xff)<<24);
				//audioformat.wavefmtex.wchannels;
				final int channelCount = ((rData[i+22]&0xff)<<0) + ((rData[i+23]&0xff)<<8);
				//audioformat.audioformat_pcms.wbitspersample;
				final int sampleSizeInBits = ((rData[i+34]&0xff)<<0) + ((rData[i+35]&0xff)<<8);
				int nTag = i+44;
				// Signed, little-endian PCM with the header's rate, sample size and channel count.
				AudioFormat audioFormat = new AudioFormat(sampleRate, sampleSizeInBits, channelCount, true, false);
				DataLine.Info info = new DataLine.Info(SourceDataLine.class,				audioFormat,				InternalBufferSize);
	
				line = (SourceDataLine) AudioSystem.getLine(info);
				line.open(audioFormat, InternalBufferSize);
	
				line.start(); 
	
				// The line's buffer size in bytes, used below to measure how much audio is queued.
				int count = line.getBufferSize();
	
				// The line takes whole frames only, so the bytes of a frame that a read splits are
				// moved to the front of rData and the next read goes on after them.
				int frameSize = audioFormat.getFrameSize();
				// Worked: 16-bit stereo has 4-byte frames, so 1003 bytes after the header are
				// written as 1000 with 3 carried.
				int left = (nRead - nTag) % frameSize;
				line.write(rData, nTag, nRead - nTag - left);
				System.arraycopy(rData, nRead - left, rData, 0, left);
				nRead = 0;

				// The write gate divides the queued bytes by channels * 256. Writing stops once
				// about 50 * scale bytes wait in the line, which is 12800 bytes for mono and 25600
				// for stereo, and data read meanwhile is dropped.
				final int scale = channelCount * 256; 
				retry = 0;
				while (nRead != -1 && m_bImageThreadRun && soundOn != 0)		{
					
					Thread.currentThread().sleep(8);
	
	        	    // New bytes land after the carried partial frame, and nRead then counts
	        	    // whole-frame bytes from index 0.
	        	    nRead = m_soundInput.read(rData, left, rData.length - left);
					if (nRead > 0) {
						nRead += left;
						left = nRead % frameSize;
						nRead -= left;
					}
	
					if (nRead > 0 && (count - line.available()) / scale < 50) 	{
						if (line.available() >= nRead) 	{
							line.write(rData, 0, nRead);
	
						} else {
							// When the line lacks room, its queued audio is discarded instead of
							// waiting in a blocking write.
							line.flush();
						}
					} 
					// The carried bytes move to the front for the next read. At end of stream
					// nRead is -1 and the loop ends.
					if (nRead >= 0)	System.arraycopy(rData, nRead, rData, 0, left);
				}
			}
			catch( Exception e ) {
				System.err.println(e);			
			}
			
			try {
				// line is still null when no line could be had, and the socket must close anyway.
				if (line != null) {
					line.flush();
					line.stop();
					line.close();
				}
				m_soundInput.close();
	  			m_soundOutput.close();		
	   			m_sktSound.close();	
			
			} catch (Exception e) {
				System.err.println(e);			
			}
		}
	}
  } 
}
