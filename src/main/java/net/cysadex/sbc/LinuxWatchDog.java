/*
 * Watches a local service by sending "debug check" through CAcmd; a reply starting with "true" or
 * "false" counts as healthy. A bad reply or a watcher timeout moves _testStatus one step along
 * TEST_STATUS, which sets the retest delay and restarts the service at RESTART and RESTART2. The
 * main timer tests only while the status is OK. A one-shot watcher reports slow tests, and a
 * one-shot retest timer drives testing during trouble; shared state is guarded by the instance
 * lock.
 */
package net.cysadex.sbc;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;

public class LinuxWatchDog {
     
	String serviceExec="/sbin/service";
	String serviceName="CAService";

	/**
	 * report advances by ordinal, so the declared order is the escalation path. The fifth
	 * consecutive failure reaches RESTART, the tenth reaches RESTART2, and the status then stays
	 * at RESTARTED2_4.
	 */
	enum TEST_STATUS {OK, WARNING_1,WARNING_2,WARNING_3,SEVERE,RESTART,RESTARTED_1,RESTARTED_2,RESTARTED_3,RESTARTED_4,RESTART2,RESTARTED2_1,RESTARTED2_2,RESTARTED2_3,RESTARTED2_4}
	TEST_STATUS 	_testStatus=TEST_STATUS.OK;
    SimpleDateFormat loggerDateSdf = new SimpleDateFormat("yyyy/MMM/d HH:mm:ss.SSS");
	/**
	 * A value of -1 means the next success prints "OK". Counting from -1 up to 100 and back gives
	 * one "OK" line per 102 successes.
	 */
	int nbrOK=-1;
	boolean alarm=false;
	Timer timerTimetout;
	Timer _timerReTestGotProblem;
	Timer _timerService;
	int _timerPeriod;
	int _timerWatchDogTimeout;
	/**
	 * Inside an anonymous TimerTask, this is the task itself, so me gives the task the watchdog's
	 * lock.
	 */
	LinuxWatchDog me=this;
	
	public void testProcess(){
		String ret=null;
		try {
			ret = CAcmd.sendMessageToCryptAgent("debug check",3000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A send error leaves ret null and counts as a wrong answer. If the watcher already fired,
		// it has reported and cleared timerTimetout, so no second report is made. A valid late
		// answer still calls testOK.
		if (ret==null || (!ret.startsWith("true") && !ret.startsWith("false"))){
			synchronized (this) {
				// not when the timeout watcher has already reported this test
				if (timerTimetout!=null)
					report("wrong validation: "+ret);
			}
		} else
			testOK();
	}
	
	public synchronized void testOK(){
		resetTestStatus();
		_testStatus=TEST_STATUS.OK;
		if (nbrOK==-1)
			System.out.println(loggerDateSdf.format(System.currentTimeMillis())+" "+"OK");
		nbrOK++;
		if (nbrOK>100)
			nbrOK=-1;
		if (alarm){
			alarm=false;
		}
	}
	
	private void restartProcess() {
		try {
			String thcmd = serviceExec+" "+serviceName+" restart";
			// The command is written to a bash process's stdin, followed by exit, so waitFor
			// returns when the shell ends; errors are only printed.
			Process proc = Runtime.getRuntime().exec("/bin/bash");
			PrintWriter outShell = new PrintWriter(new BufferedWriter(new OutputStreamWriter(proc.getOutputStream())), true);

			System.out.println("cmd:"+thcmd);
			outShell.println(thcmd);
			
			
			outShell.println("exit");
			proc.waitFor();
			proc.destroy();
			proc.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	public void resetTestStatus()
	{
		if (timerTimetout!=null)
		{
			timerTimetout.cancel();
			timerTimetout=null;
		}
	}
	public synchronized void report(String data){
		alarm=true;
		resetTestStatus();
		
		// RESTARTED2_4 is the last value; it is not advanced and keeps retesting every 60 seconds
		// until a test passes.
		if (_testStatus!=TEST_STATUS.RESTARTED2_4)
			_testStatus=TEST_STATUS.values()[_testStatus.ordinal()+1];
		System.out.println(loggerDateSdf.format(System.currentTimeMillis())+" "+_testStatus.toString()+" Report: "+data);
		switch (_testStatus){
		case OK:
		case WARNING_1:
		case WARNING_2:
		case WARNING_3:
			reTestGotProblem(3);
			break;
		case SEVERE:
			reTestGotProblem(10);
			break;
		case RESTART:
			restartProcess();
			reTestGotProblem(60);
			break;
		case RESTARTED_1:
		case RESTARTED_2:
		case RESTARTED_3:
		case RESTARTED_4:
			reTestGotProblem(40);
			break;
		case RESTART2:
			restartProcess();
			reTestGotProblem(30);
			break;
		case RESTARTED2_1:
		case RESTARTED2_2:
		case RESTARTED2_3:
		case RESTARTED2_4:
			reTestGotProblem(60);
			break;
		}
	}
	public void startReportTimeoutWatcher(int timeoutWatchDog)
	{
		// A second call while a watcher is pending does nothing. The null check inside run covers
		// a watcher that was cancelled by testOK or report while waiting for the lock.
		if (timerTimetout==null) {
			timerTimetout=new Timer("Timer SBC WatchDog timeout");
            timerTimetout.schedule(new TimerTask() {
            	@Override
                public void run() {
                	synchronized (me) {
                		// not when the test has already answered or reported
                		if (timerTimetout!=null)
                			report("Timeout after: "+_timerWatchDogTimeout+"sec");
                	}
                }
            },timeoutWatchDog*1000);
	
		}
	}
	
	public void reTestGotProblem(int timeRangeSec){
		if (_timerReTestGotProblem!=null)
			_timerReTestGotProblem.cancel();
		_timerReTestGotProblem=new Timer("Timer SBC WatchDog ReTestGotProblem");
		_timerReTestGotProblem.schedule(new TimerTask() {
        	@Override
            public void run() {
        		try {
        			// The watcher is armed before the test so that a test slower than the watchdog
        			// timeout is still reported.
        			startReportTimeoutWatcher(_timerWatchDogTimeout);
        			testProcess();
        		} catch (Exception e){
        			Writer result = new StringWriter();
        			PrintWriter printWriter = new PrintWriter(result);
        			e.printStackTrace(printWriter);
        			report(result.toString());
        		}
            }
        }, timeRangeSec*1000);
	}
	
	public void startService(int timeoutWatchDog, int timerperiod) {
		if (_timerService==null){
			_timerWatchDogTimeout=timeoutWatchDog;
			_timerPeriod=timerperiod;
	        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
	            public void run() {
	            }
	        }));
			_timerService= new Timer("Timer SBC WatchDog Main process");
			// The first test runs after one second, then runs repeat with period seconds between
			// them. A period of 0 makes schedule throw IllegalArgumentException.
			_timerService.schedule(new TimerTask() {
	            public void run() {
	            	if (_testStatus==TEST_STATUS.OK)
	    				try {
	    					startReportTimeoutWatcher(_timerWatchDogTimeout);
	    					testProcess();
	    				} catch (Exception e){
	    					Writer result = new StringWriter();
	    					PrintWriter printWriter = new PrintWriter(result);
	    					e.printStackTrace(printWriter);
	    					report(result.toString());
	    				}
	            }
	        }, 1000, _timerPeriod*1000);

		}

	}
	
	public static void main(String[] args) {
		try {
			// Missing or non-numeric arguments throw and print the usage. Once started, the
			// non-daemon timer threads keep the JVM running after main returns.
			int timerTimeout=Integer.valueOf(args[0]);
			int timerPeriod=Integer.valueOf(args[1]);

			LinuxWatchDog watchDog = new LinuxWatchDog();

			watchDog.startService(timerTimeout, timerPeriod);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Usage: \n   WatchDog <test timeout(secs)> <test period(secs)>");
		}
		
	}
}
