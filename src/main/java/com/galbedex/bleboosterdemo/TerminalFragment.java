/*
 * Turns each incoming byte packet of the form "ac=<digits>" into a formatted pressure reading,
 * shows it with its unit, checks it against stored low and high alarm thresholds, and appends CSV
 * rows on a timer while logging is on. dataReceived drives everything: it sets outString, lenv and
 * upperString, then DisplayUnitFormat (and for Torr and mbar DecimalPointPosition) reads those
 * fields and writes vacString for the screen and CSVString for the file. The static mRunnable only
 * sets Tick; the next packet sees Tick and calls CollectData. Alarm, unit and interval settings
 * come from SharedPreferences and from static fields of NavigationActivity.
 */
package com.galbedex.bleboosterdemo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A fragment used to display incoming data
 */
public class TerminalFragment extends BleFragment implements View.OnClickListener   {
	String dataString = "";
	String vacString = "";
	String CSVString = "";
	String tcomma = "";
	String tdot = "";
	String vacStringUpper = "";
	String vacStringLower = "";
	String outString = "";
	String outStringRaw = "";
	String first = "";
	String second = "";
	String result = "";
	int res1 = 0;
	int i = 1;
	static String AlarmFiredLo = "";
	static String AlarmFiredHi = "";
	static String toneFlagLo = "";
	static String toneFlagHi = "";
	static String toneFlag1 = "";
	FileWriter writer;
	EditText ed1,ed2;
	String VacValue;
	int VacValueI;
	int lenv;
	int upperString;
	double outStringFloat;
	double ConversionFactor;
	static int outStringI;
	static int AlarmLoValI;
	static int AlarmHiValI;
	public static final boolean MODE_APPEND = true;
	public static Handler mHandler;                      // declare the Handler
    /**
     * Delay in milliseconds between timer ticks, set only by timeInt; it is 0 until timeInt first
     * runs, so the first useHandler call in dataReceived posts with whatever value it holds then.
     */
    static int intervalData;
	String vacunitstore;
	static ToneGenerator toneGLo = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME); // declare a ToneGenerator and init to max. volume
	static ToneGenerator toneGHi = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME); // declare a ToneGenerator and init to max. volume
	/**
	 * Set to "yes" by mRunnable and cleared by dataReceived when it writes a row, so however many
	 * ticks pass between packets, at most one tick-driven row is written per packet.
	 */
	public static String Tick = "";
	/**
	 * "yes" while a timer post is pending; empty tells dataReceived that it must start the timer.
	 */
	public static String TimerSetFlag = "";
	static String AlarmLoVal;
	String AlarmMem;
	String AlarmLo1;
	NavigationActivity NavAc = new NavigationActivity();
    File root = Environment.getExternalStorageDirectory();
    /**
     * Rows from CollectData are appended to this file at the root of external storage.
     */
    File csvFile = new File(root, "LeskerGaugeData.csv");

    /**
     * Reposts itself after intervalData milliseconds, so it keeps firing until removeCallbacks is
     * called on mHandler; it writes nothing itself, it only raises Tick.
     */
    public static Runnable mRunnable = new Runnable() {
      @Override
      public void run() {
        Log.e("Handlers", "Calls");
        Tick = "yes";
        mHandler.postDelayed(mRunnable, intervalData);
      }
    };
    
	/**
	 * Reports every touch event as handled.
	 */
	public boolean onTouchEvent(MotionEvent event) {
 
   		return true;
    }

	/**
	 * Inflates the terminal layout detached from container; dataReceived later finds the text,
	 * image and buttons of this view through getView().
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
        setContentView(R.layout.activity_navigation);
		View v = inflater.inflate(R.layout.fragment_terminal_demo, container, false);
		
		SharedPreferences sharedPref = getActivity().getSharedPreferences("VacUnit",
                Context.MODE_PRIVATE);
		sharedPref.getString("key", "");
		
		
		return v;
	}
	
	private void setContentView(int activityNavigation) {
		
	}



	protected void onRestart()
	{

	 super.onResume();

	}
	
	@Override
	public void dataReceived(byte[] data){
		
		final TextView receiveText = getView().findViewById(R.id.receive_text_id);	
		dataString = new String(data);
		int datalength = dataString.length();
		
		// The shortest packet accepted is 4 characters, e.g. "ac=1"; anything over 13 characters
		// is dropped without any change to the display.
		if(datalength <= 13 && datalength >= 4) {  //cut off data if too big or small

			// Character index 2 must be "=", so the key in front of it is exactly two characters
			// long.
			outString = dataString.substring(2,3);	
			int res = outString.compareTo("=");
			
			if (res == 0){
	
			outString = dataString.substring(3,dataString.length());
			
			// For "ac=1234" this gives first "ac" and second "1234".
			String[] items = dataString.split("=");	
			 first = items[0];
			 second = items[1];
			
			if(first.compareTo("ac") == 0) {
		
			// Keeps digits only, so "ac=12.5" becomes "125"; outStringRaw keeps this unconverted
			// value for the alarm checks even after DisplayUnitFormat changes outString.
			result = stripNonDigits(second);
			outString = result;
			
			outStringRaw = outString; //made raw string used for comparison min or hi
		               
			
			lenv=outString.length();
			upperString = lenv - 3;
		
			      // Both branches pick connected400 on large or xlarge screens and connected200
			      // otherwise; res1 just alternates between 0 and 1 on each "ac" packet.
			      if(res1 == 0) {
		  		  	  ImageView image1 = getView().findViewById(R.id.imageView1);

		        	  if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK ) == Configuration.SCREENLAYOUT_SIZE_LARGE
		                 || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK ) == Configuration.SCREENLAYOUT_SIZE_XLARGE )
					  { 
		        		 image1.setImageResource(R.drawable.connected400);
					  }

		        	  else
		        	  {
		        		  image1.setImageResource(R.drawable.connected200);
		        	  }
		              res1 = 1; 
		              }
		              else {
			              ImageView image1 = getView().findViewById(R.id.imageView1);
			              if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK ) == Configuration.SCREENLAYOUT_SIZE_LARGE
			                      || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK ) == Configuration.SCREENLAYOUT_SIZE_XLARGE )
							  { 
			        		 image1.setImageResource(R.drawable.connected400);
							  }
			        	  else
			        	  {
			        		  image1.setImageResource(R.drawable.connected200);
			        	  }     
			            res1 = 0; 
			         }
			
			// Must run after outString and lenv are set above, because it formats from those
			// fields and fills vacString and CSVString.
			DisplayUnitFormat();  
		   
			
			receiveText.setText(""); //clear text
			
			receiveText.append(this.vacString); 
			
			if (NavigationActivity.AlarmLoOn == "yes") {
				
				
					Context context1 = getActivity(); 
					SharedPreferences sharedPref1 = context1.getSharedPreferences("AlarmLoMem",
					Context.MODE_PRIVATE);
			        String AlarmLoVal = sharedPref1.getString("key", "");
			        
			        //try to parse it if not number make it number for comparison
			        try {
				          // The threshold is read with non-digits removed; if that leaves nothing
				          // to parse it becomes 0, and since digit-only values are never negative,
				          // no reading can be below 0.
				          AlarmLoValI = Integer.parseInt(AlarmLoVal.replaceAll("[\\D]", ""));

				        } catch (Exception e) {
				          AlarmLoValI = 0;
				        }
				        
			        //************ here is beginning of try and catch for comparing min
			        try { 
			        	// An unparsable reading counts as 1000000, so it can only be below a
			        	// threshold above 1000000.
			        	outStringI = Integer.parseInt(outStringRaw.replaceAll("[\\D]", ""));
			            		            
			        } catch(Exception e) {
			        // hack somehow to make it a really big failed value....
			            outStringI = 1000000;
			        }

			        // Fires when the reading is strictly below the threshold; with BeepOffLo
			        // non-empty the button is only grayed, otherwise the tone starts (once, per
			        // toneFlagLo) and the button turns red with "Silence Alarm".
			        if (AlarmLoValI > outStringI) {
			        if (NavigationActivity.BeepOffLo != "") {
				    	final Button btn2 = getView().findViewById(R.id.toggleButton2);
				   		btn2.setBackgroundColor(Color.LTGRAY);
				    
			        } 
			        else {
			        	ToneGenStartLo();
			        	AlarmFiredLo = "1";
			        	final Button btn2 = getView().findViewById(R.id.toggleButton2);
	    		    	btn2.setTextColor(Color.RED);
	        			btn2.setText("Silence Alarm");
			        }
			    
				    }
				}
		    if (NavigationActivity.AlarmHiOn == "yes") {
			
			
			    	Context context2 = getActivity(); 
			    	SharedPreferences sharedPref11 = context2.getSharedPreferences("AlarmHiMem",
			    	Context.MODE_PRIVATE);
	    	        String AlarmHiVal = sharedPref11.getString("key", "");
	    	        
	    	        //try to parse it if not number make it number for comparison
	    	        try {
	    		          // Here the failure defaults are the other way round: an unparsable
	    		          // threshold becomes 1000000 and an unparsable reading becomes 0, and a
	    		          // reading of 0 never exceeds any threshold.
	    		          AlarmHiValI = Integer.parseInt(AlarmHiVal.replaceAll("[\\D]", ""));

	    		        } catch (Exception e) {
	    		          AlarmHiValI = 1000000;
	    		        }
	    		        try { 
	    		        	outStringI = Integer.parseInt(outStringRaw.replaceAll("[\\D]", ""));
	    		            
	    		        } catch(Exception e) {
	    		        outStringI = 0;
	    		        }

	    		        // Fires only when the reading is strictly above the threshold, following
	    		        // the same BeepOffHi rules as the low alarm.
	    		        if (AlarmHiValI < outStringI) {
					    
						        if (NavigationActivity.BeepOffHi != "") {
							    	final Button btn3 = getView().findViewById(R.id.toggleButton3);
							   		btn3.setBackgroundColor(Color.LTGRAY);
			        			    
						        } 
						        else {
						        	ToneGenStartHi();
						        	AlarmFiredHi = "1";
						        	final Button btn3 = getView().findViewById(R.id.toggleButton3);
					    		    btn3.setTextColor(Color.RED);
				        			btn3.setText("Silence Alarm");
						        }
					    
					    }
					}
			
		    if (NavigationActivity.DataCollect == "on") {
		    	
		         if (TimerSetFlag.equals("")) { 
			        // The first useHandler call makes sure mHandler exists before removeCallbacks
			        // runs on it; timeInt then loads the chosen interval, the second useHandler
			        // posts with it on a new Handler, and CollectData writes a first row at once.
			        useHandler();               
			        mHandler.removeCallbacks(mRunnable);
		 	        timeInt();
	                useHandler();
					CollectData();
	              }
			        
	              if (Tick.equals("yes")) {
					        Tick ="";
							CollectData();
	              }
			 }
		    else {
			        // With logging off, any pending tick is dropped and the timer is stopped, so
			        // switching logging back on restarts it with a freshly read interval.
			        Tick ="";
			        if (TimerSetFlag.equals("yes")) {
			        mHandler.removeCallbacks(mRunnable);
				    TimerSetFlag = "";
		            }
			     
			       }
			}
		    
			vacStringUpper = "";
			vacStringLower = "";
			}
			
		}
	}
		
	/**
	 * Character codes 48 to 57 are '0' to '9', so "a1b2" gives "12", and input with no digits
	 * gives "".
	 */
	public static String stripNonDigits(final CharSequence input){
		    final StringBuilder sb = new StringBuilder(
		            input.length() /* input cannot be longer than the initialized length
		                                  of the StringBuilder */
		    );
		    for(int i = 0; i < input.length(); i++){
		        final char c = input.charAt(i);
		        if(c > 47 && c < 58){
		            sb.append(c);
		        }
		    }
		    return sb.toString();
		}

	
		
	/**
	 * Each row is date, time, reading: the date pattern itself contains a comma, and CSVString
	 * never holds the thousands comma that vacString may carry, so the reading stays a single
	 * column.
	 */
	public void CollectData() {
		       
		  String vacdate =  new SimpleDateFormat("MM-dd-yyyy,HH:mm:ss").format(new Date());
		  
		  // The second argument is true, so rows are appended to the existing file rather than
		  // replacing it. Any I/O failure is swallowed and that row is lost; the writer and the
		  // stream are closed either way.
		  try (FileOutputStream fOut = new FileOutputStream(csvFile,MODE_APPEND);
		      OutputStreamWriter myOutWriter = 
		                              new OutputStreamWriter(fOut)) {
		      myOutWriter.append(vacdate);
		      myOutWriter.append(",");
		      myOutWriter.append(this.CSVString);
		      myOutWriter.append("\r\n");
		 
		  } catch (Exception e) {
		       
		   }   
		
	  } //end of CollectData

    /**
     * "" and "sec" give 1000 ms, "min" gives 60000 ms and "hr" gives 3600000 ms; any other stored
     * value leaves intervalData unchanged.
     */
    public void timeInt() {
    	
		SharedPreferences sharedPref2 = getActivity().getSharedPreferences("ColUnit",
                Context.MODE_PRIVATE);
		String ColValue2 = sharedPref2.getString("key", "");
    		
	      if (ColValue2.equals("")) {
	      	intervalData = 1*1000;
	      }
	      else if (ColValue2.equals("sec")) {
	      	intervalData = 1*1000;
	      }
	      else if (ColValue2.equals("min")) {
	      	intervalData = 1*60*1000;
	      }
	      else if (ColValue2.equals("hr")) {
		    intervalData = 1*60*60*1000;
	      }

	}

    /**
     * The no-argument Handler is bound to the calling thread's Looper; mRunnable first runs after
     * intervalData and then keeps reposting itself.
     */
    public void useHandler() {
            mHandler = new Handler();
            mHandler.postDelayed(mRunnable, intervalData);
            TimerSetFlag = "yes";
    }
    
    /**
     * toneFlagLo stays "1" after the first start, so later low readings do not restart the tone;
     * ToneGenStopLo does not clear it.
     */
    private void ToneGenStartLo() {
	    	 
	    	 if (toneFlagLo == "") {
	        	 toneGLo.startTone(ToneGenerator.TONE_CDMA_MED_PBX_S_X4);
	        	 toneFlagLo = "1"; 
	    	 }
	    };

		 /**
		  * Stops the low tone but leaves toneFlagLo set, so ToneGenStartLo will not sound again
		  * until that flag is cleared.
		  */
		 static void ToneGenStopLo() {
			    	 
		    	 toneGLo.stopTone();
		    	 
		};
		
		private void ToneGenStartHi() {
	    	 
	    	 if (toneFlagHi == "") {
	        	 toneGHi.startTone(ToneGenerator.TONE_CDMA_HIGH_PBX_S_X4);
	        	 toneFlagHi = "1"; 
	    	 }
	    };

		static void ToneGenStopHi() {
		    	 
	    	 toneGHi.stopTone();
		    	 
		};

	/**
	 * Writes three comma-separated fields and a newline through writer without flushing.
	 */
	private void writeCsvHeader(String h1, String h2, String h3) throws IOException {
			String line = String.format("%s,%s,%s\n", h1,h2,h3);
			writer.write(line);
		}
		
		/**
		 * Flushes and closes writer after a single row, so writer cannot be used for any further
		 * write after this call.
		 */
		private void writeCsvData(String d, String e) throws IOException {
			String line = String.format("%s,%s\n", d,e);
			writer.write(line);
			writer.flush();
			writer.close();
	
	}
	
		@Override
	public void onClick(View v) {
		
	}
	
		
		/**
		 * Reads the unit from preferences, using "microns" when none is stored, shows the unit,
		 * then formats outString by unit: Torr and mbar go through DecimalPointPosition, while Pa
		 * and every other unit get a comma before the last three digits.
		 */
		public void DisplayUnitFormat() {
    		
    		SharedPreferences sharedPref1 = getActivity().getSharedPreferences("VacUnit",
                    Context.MODE_PRIVATE);
    		this.VacValue = sharedPref1.getString("key", "");
    		
    			if ("".equals(this.VacValue))  {
    				this.VacValue = "microns";
    			}
    			
    			TextView vacunits = getView().findViewById(R.id.editText1); 			
    			vacunits.setText(VacValue); 
    			
    			
    			// Uses the lenv set in dataReceived for the same outString; only the final else
    			// branch relies on this value.
    			upperString = lenv - 3; 
    			
    			if("Torr".equals(this.VacValue))   {
    			
    			lenv=outString.length();
    			
    			DecimalPointPosition();
    				
    			}
    			else if ("mbar".equals(this.VacValue))  {
    				
    				lenv=outString.length();
    				// Example: 500 becomes 666.612, rounds to 667 (length 3), and
    				// DecimalPointPosition shows "0.667".
    				ConversionFactor = 1.333224;

    				  try {
    				       	
    				       	// outString holds digits only, so parsing fails only when it is empty
    				       	// or beyond the int range; then 1000000 times the factor gives
    				       	// 1333224, shown as "1,333".
    				       	outStringI = Integer.parseInt(outString);
    				       	
					  } catch(Exception e) {			        
					  outStringI = 1000000;
					  }
					         
					  outStringFloat = outStringI * ConversionFactor;
					  
					  outStringI = (int) Math.round(outStringFloat);
                      

					  outString  =  String.valueOf(outStringI);
					          
					  lenv=outString.length();
					  
					  DecimalPointPosition();
							    			
    			}
    			else if ("Pa".equals(this.VacValue)) {
    				
    				lenv=outString.length();
    				ConversionFactor = 133.3224;

    				  try {
    				       	
    				       	outStringI = Integer.parseInt(outString);
    				            
    				  } catch(Exception e) {
    				  // hack somehow to make it a really big failed value....
    				     outStringI = 1000000;
    				  }
    				         
    				  // Example: 10000 times 133.3224 divided by 1000 is 1333.224, which rounds to
    				  // 1333, shown as "1,333" and logged as "1333".
    				  outStringFloat = outStringI * ConversionFactor / 1000;

    				  outStringI = (int) Math.round(outStringFloat); 

    				  outString  =  String.valueOf(outStringI);
    				          
    				  lenv=outString.length();
    				  
    				  upperString = lenv - 3; 
    				  
    				  // With three digits or fewer there is no comma, and the whole number ends up
    				  // in the lower part.
    				  if (upperString <= 0) { 
                           upperString = 0;
                           tcomma = "";
                      }
                      else {
                           tcomma = ",";
                      }
                      
                     this.vacStringUpper = outString.substring(0, upperString);
                      
                     this.vacStringLower = outString.substring(upperString, lenv);
                      
                     this.CSVString = this.vacStringUpper + this.vacStringLower;
                      
                     this.vacStringUpper = this.vacStringUpper + this.tcomma;
				      
                     this.vacString = this.vacStringUpper + this.vacStringLower;		
    							    			
        			}
    	

    			else { 
    				
    				// Example: "25000" has upperString 2, giving "25,000" on screen and "25000" in
    				// the CSV; "1234567" gives "1234,567", and "850" stays "850".
    				if (upperString <= 0) { 
    					upperString = 0;
    					tcomma = "";
    				}
    				else {
    				
    					tcomma = ",";
    					
    				}
    				
                    this.vacStringUpper = outString.substring(0, upperString);
    				
                    this.vacStringLower = outString.substring(upperString, lenv);
    				
                    this.CSVString = this.vacStringUpper + this.vacStringLower;
    				
    				this.vacStringUpper = this.vacStringUpper + this.tcomma;
    				
    				this.vacString  = this.vacStringUpper + this.vacStringLower;		
    			}
    					
    		}
    

    		
    /**
     * Treats the last three digits as the fraction; lengths 0 or above 7 match no case and leave
     * vacString and CSVString as they were.
     */
    public void DecimalPointPosition()  {
    			
				switch (lenv) {
					case 1:
						tdot = ".";
						upperString = 0;  
						this.vacStringUpper = "0";  
						this.vacStringLower = outString.substring(upperString, upperString+1); 
						// Example: "5" becomes "0.005".
						this.vacString = this.vacStringUpper + this.tdot + "00" + this.vacStringLower;
						this.CSVString  = this.vacString;
						break;
					case 2:
						tdot = ".";
						upperString = 0; 
						this.vacStringUpper = "0";
						this.vacStringLower = outString.substring(upperString, upperString+2);
						// Example: "42" becomes "0.042".
						this.vacString = this.vacStringUpper + this.tdot + "0" + this.vacStringLower;
						this.CSVString  = this.vacString;
						break;
					case 3:
						tdot = ".";
						upperString = lenv-3; //zero for string length of 3
						this.vacStringUpper = "0";
						this.vacStringLower = outString.substring(upperString, upperString+3);
						this.vacString = this.vacStringUpper + this.tdot+ this.vacStringLower;
						this.CSVString  = this.vacString;
						break;
					case 4:	
						tdot = ".";
						upperString = lenv - 3; //1 for string length of 4
						this.vacStringUpper = outString.substring(0, upperString);
						// Keeps two fraction digits, so "1234" becomes "1.23" and the last digit
						// is dropped.
						this.vacStringLower = outString.substring(upperString, upperString+2); 
						this.vacString = this.vacStringUpper + this.tdot + this.vacStringLower;
						this.CSVString  = this.vacString;
						break;
					case 5:	
						tdot = ".";
						upperString = lenv - 3; //2 for string length of 5
						this.vacStringUpper = outString.substring(0, upperString);
						// Keeps one fraction digit, so "12345" becomes "12.3".
						this.vacStringLower = outString.substring(upperString, upperString+1);
						this.vacString = this.vacStringUpper + this.tdot + this.vacStringLower;	
						this.CSVString  = this.vacString;
						break;
					case 6:		
						tdot = "";
						// Drops the fraction entirely, so "123456" becomes "123".
						this.vacStringUpper = outString.substring(0, lenv - 3);
						this.vacString = this.vacStringUpper;
						this.CSVString  = this.vacString;
						break;
					case 7:		
						tdot = "";
						// "1234567" shows as "1,234" and is logged as "1234".
						this.vacStringUpper = outString.substring(0,1);
						this.vacStringLower = outString.substring(1,4); 
						this.vacString = this.vacStringUpper + "," + this.vacStringLower;
						this.CSVString  = this.vacStringUpper + this.vacStringLower;
						break;	
				}
	 }
		
		
}
