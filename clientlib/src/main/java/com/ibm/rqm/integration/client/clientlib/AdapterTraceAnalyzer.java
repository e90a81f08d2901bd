/*
 * Reads a trace log line by line and, for each line that records a connection being acquired or
 * released, takes the thread name from the first bracketed text. A map keeps a running count per
 * thread: acquisitions add one, releases subtract one, and any count above one is printed as a
 * warning.
 */
package com.ibm.rqm.integration.client.clientlib;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;

/**
 * Scans an adapter trace log and tracks, per thread, how many HTTP connections
 * are held, reporting threads that hold more than one at a time.
 */
public class AdapterTraceAnalyzer {
	
	public static void main(String[] args) {

		try
		{
			String fileLocation = "c:/IBM/CLA_RQM30_RC4/RftAdapter.log";
			
			int lineNum = 1;
		    String line = new String();
		    		    
		    BufferedReader input =  new BufferedReader(new FileReader(fileLocation));
		    
		    line = input.readLine();
		    String threadName = null;
		    
		    HashMap<String, Integer> threadConnections = new HashMap<String, Integer>();
		    
		    while (line != null)
		    {		    	
		        int indexGetConnection = line.indexOf("HttpConnectionManager.getConnection:");
		        
		        int indexReleaseConnect = line.indexOf("enter HttpConnectionManager.releaseConnection");
		        
		        // A marker found at index 0 returns 0, so only matches after the first character
		        // are counted.
		        if ((indexGetConnection > 0) || (indexReleaseConnect > 0))
		        {
		        	// The thread name is the text between the first pair of square brackets.
		        	threadName = "not found";
		        	int brac1 = line.indexOf('[');
		        	// Searching from just past the opening bracket skips any earlier closing
		        	// bracket.
		        	int brac2 = line.indexOf(']', brac1+1);
		        	// Lines without such a bracket pair share the single "not found" count.
		        	if ((brac1 > 0) && (brac2 > 0))
		        	{
		        		threadName = line.substring(brac1+1, brac2);
		        	}
		        	
		        	Integer count = threadConnections.get(threadName);
		        	if (count == null)
		        	{
		        		count = 0;
		        		threadConnections.put(threadName, count);
		        	}
		        	if (indexGetConnection > 0)
		        	{
		        		System.out.println("GetConnection on line: " + lineNum + " - thread <" + threadName + ">");
		        		count++;
		        		threadConnections.put(threadName, count);
		        	}
		        	else if (indexReleaseConnect > 0)
		        	{
		        		System.out.println("ReleaseConnection on line: " + lineNum + " - thread <" + threadName + ">");
		        		count--;
		        		threadConnections.put(threadName, count);
		        	}
		        	
		        	// For example, two gets then one release on one thread give counts 1, 2
		        	// (warned) and 1. Extra releases can drive a count below zero.
		        	if (count > 1)
		        	{
		        		System.out.println("**** Thread named: " + threadName + ", has more than 1 connection.  Count = " + count); 
		        	}
		        }
		        
		        line = input.readLine();
		    	lineNum++;
		    }
		    
		    input.close();
		    
		}
		catch (Exception e)
		{
			e.printStackTrace();	
		}
	}
}
