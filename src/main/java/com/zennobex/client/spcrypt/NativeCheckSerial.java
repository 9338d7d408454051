package com.zennobex.client.spcrypt;

/**
 * Holds the machine serial, motherboard model and computer id, and turns each into a fixed
 * 9-character string for callers.
 */
public class NativeCheckSerial {

	private native void checkSerial();
	
	// The system serial no.
	private String serialNumber;

	// The motherboard model no.
	private String modelNumber;
	
	// The system id
	private long computerID;
	
	// If there is no serial number, derive it from the network (MAC) address
	// if no computerID then the MAC address of this computer is used
	
	static {
		
		// The native library is loaded only on x86; on amd64 and any other architecture nothing is
		// loaded here.
		switch (System.getProperty("os.arch")){
		case "x86":
			System.loadLibrary("CheckSerial");
			break;
	
        case "amd64":
        	break;
        default:
        	System.out.println(System.getProperty("os.arch") + " not provided for");
        }
		
	}
	
	private final int NO_OF_CHARS = 9;
	
	public NativeCheckSerial(){
		
		// The native call runs on every construction, so creating an instance depends on the
		// library loaded in the static block.
		checkSerial();                                                  
		
	}

	public void setSerialNumber(String s){
		this.serialNumber = s;
	}
	
	public void setModelNumber(String s){
		this.modelNumber = s;
	}
	
	public void setComputerID(long l){
		this.computerID = l;
	}
	
	public String getSerialNumber(){
		
		// Nine '@' is what uniqTrunc returns for a blank serial, so that value marks "no serial"
		// and triggers the MAC-address fallback.
		if (uniqTrunc(serialNumber).compareTo("@@@@@@@@@") != 0){
			return uniqTrunc(serialNumber);
		}
		else{
			try{
				// Uses the first 9 characters of the MAC string; a shorter or unavailable address
				// throws, and the catch returns the all-'@' marker instead.
				return NetworkInfo.getMacAddress().substring(0, 9);
			}catch(Throwable th){
				return "@@@@@@@@@";
			}
		}
	}
	
	public String getModelNumber(){
		return modelNumber;
	}
	
	public String getComputerID(){

		// Only a computer id of exactly 600000000 falls back to the MAC address; every other id is
		// returned in its 9-character form.
		if (uniqTrunc(Long.toString(computerID)).compareTo("600000000") != 0){
			return uniqTrunc(Long.toString(computerID));
		}
		else{
			try{
				// Takes the last 9 characters of the MAC string, so it differs from the serial
				// fallback, which takes the first 9.
				return NetworkInfo.getMacAddress().substring(NetworkInfo.getMacAddress().length() - 9, NetworkInfo.getMacAddress().length());
			}catch(Throwable th){
				return "600000000";
			}
		}
	}
	
	/**
	 * Always returns exactly NO_OF_CHARS characters. Longer input keeps its first 4 and last 5
	 * characters, so "ABCDEFGHIJKL" becomes "ABCDHIJKL". Shorter input is padded with '@', so
	 * "ABC" becomes "ABC@@@@@@". A null argument throws at trim().
	 */
	private String uniqTrunc(String p_str) {
		/*
		* This wil uniquely truncate strings of less or more than NO_OF_CHARS which default to 9
		*/
	    String truncStr = p_str.trim();
	    StringBuffer newStr = new StringBuffer();
	    if (truncStr.length() > NO_OF_CHARS){
	        int charNumDiv = 4;
	        for (int i = 0; i < charNumDiv; i++){
	            newStr.append(truncStr.charAt(i));
	        }
	        charNumDiv++;
	        // Append the last 5 chars after the first 4
	        for (int i = truncStr.length() - charNumDiv; i < truncStr.length(); i++){
	            newStr.append(truncStr.charAt(i));
	        }
	        return newStr.toString();
	    }else if (truncStr.length() < NO_OF_CHARS){
	        newStr.append(truncStr);
	        // Pad out with '@'
	        for (int i = truncStr.length(); i < NO_OF_CHARS; i++){
	            newStr.append('@');
	        }
	        return newStr.toString();
	    }else
	        return truncStr;
	}
	
}
