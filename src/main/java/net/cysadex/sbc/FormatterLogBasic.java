/*
 * Formats records as "HH:mm:ss.SSS[slot] LEV : text" and folds repeats. The last N texts sit in a
 * ring, and a record whose text is still in the ring is counted and returned as an empty string.
 * The next new text flushes the pending repeats ahead of its own line. With N zero, every record
 * prints directly with slot 0.
 */
package net.cysadex.sbc;

import java.text.SimpleDateFormat;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class FormatterLogBasic  extends Formatter  {
	private final int _NBRLastestMsg;
	private long nbrRepeated=0;
	private int posiToAdd =0;
	private String _latest=null;
	private CopyOnWriteArrayList<String >_latestMsg = new CopyOnWriteArrayList<String>();
	private CopyOnWriteArrayList<Integer> _latestCounts = new CopyOnWriteArrayList<Integer>();

	private SimpleDateFormat loggerSdf;

	public FormatterLogBasic (int nbrLastestMsg){
		super();
		loggerSdf = new SimpleDateFormat("HH:mm:ss.SSS");
    	
		_NBRLastestMsg=nbrLastestMsg;
		for (int i=0;i<_NBRLastestMsg;i++){
			_latestCounts.add(i, 0);
			_latestMsg.add("");
		}

	}
	@Override
	public String format(LogRecord record) {
		String strToLog;
		// Records from a method named "log" keep only the message; others are prefixed with the
		// method name, which is also part of the dedup key.
		if (record.getSourceMethodName().equals("log"))
			strToLog=formatMessage(record);
		else
			strToLog=record.getSourceMethodName() + " " + formatMessage(record);

		// if already in the buffer, only count it and keep the first repeat as _latest
		int posi=-1;
		// A slot stops absorbing repeats at a count of 80. If "A" arrives 82 times in a row, the
		// first prints, the next 80 are swallowed, and the 82nd falls through, is stored again and
		// prints "nbr:80" for its old slot before its own line.
		if (_NBRLastestMsg!=0 && (posi=_latestMsg.indexOf(strToLog))!=-1 && _latestCounts.get(posi)<80){
			if (nbrRepeated==0)
				_latest=loggerSdf.format(System.currentTimeMillis())+"["+posi+"]" + " " + record.getLevel().toString().substring(0,3) + " : " + strToLog +  "\n";
			nbrRepeated++;
			_latestCounts.set( posi, _latestCounts.get(posi)+1);
			return new String();
		} 
		// else add to the buffer
		if (_NBRLastestMsg!=0){
			// The index advances before writing, so with N above 1 the first stored text lands in
			// slot 1 and slot 0 is filled only after a wrap.
			posiToAdd++;
			if (posiToAdd>=_NBRLastestMsg)
				posiToAdd=0;
			_latestMsg.set(posiToAdd,strToLog);
		}

		if (_NBRLastestMsg!=0 && 
				nbrRepeated!=0 && _latest!=null){
			// new message after repeats: report the repeats first
			String ret;
			
			// With exactly one repeat, the line saved for it prints unchanged; with more, a
			// per-slot count summary replaces the individual lines.
			if (nbrRepeated!=1){
				ret ="messages repeated latest ";
				for (int i=0;i<_NBRLastestMsg;i++){
					int value= _latestCounts.get(i);
					if (value!=0)
						ret+="["+i+"]" + "nbr:"+value+ " " ;
				}
				ret+="\n";
				
				// add the current log
				ret+=loggerSdf.format(System.currentTimeMillis())+"["+posiToAdd+"]" + " "+ record.getLevel().toString().substring(0,3) + " : " + strToLog +  "\n";
			} else
				ret = _latest+loggerSdf.format(System.currentTimeMillis())+"["+posiToAdd+"]" + " " + record.getLevel().toString().substring(0,3) + " : " + strToLog +  "\n";
			
			// Clearing the counters here starts a fresh repeat run with the next record.
			_latest=null;
			nbrRepeated=0;
			for (int i=0;i<_NBRLastestMsg;i++)
				_latestCounts.set( i, 0);
			return ret;
		}

		String ret = loggerSdf.format(System.currentTimeMillis())+"["+posiToAdd+"]"   + " " + record.getLevel().toString().substring(0,3) + " : " + strToLog +  "\n";
		return ret;
	}
}
