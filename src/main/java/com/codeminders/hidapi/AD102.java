/*
 * Bridges one opened HID telephone-line device to `Observer`s. A reader thread queues incoming
 * 64-byte reports, and a parser thread takes them in order, splits each into a channel number, a
 * voltage sample and sub-packets, and passes these to the line's `AD800`. A counting thread ticks
 * every 10 ms and turns the `AD800` fields it reads and resets into line-state changes, each
 * published as a `LineMessage`. Outgoing 64-byte frames are built into a write queue, each tagged
 * with a rolling pack index. The constructor opens the device and starts all three threads;
 * `stop()` raises one volatile flag that ends them, and the reader then closes the device.
 */
package com.codeminders.hidapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.TimeUnit;

/**
 * Observers receive every `LineMessage` through `notifyParent`. The `run()` body of this class
 * matches `UsbRunnable`'s parsing loop, while `start()` puts `UsbRunnable` on its own thread.
 */
public class AD102 extends Observable implements Runnable{
	/**
	 * Prefix for every line written by `l` and `e`.
	 */
	public final static String TAG="USBController";
	/**
	 * Opened in the constructor and read at once by the reader thread. The reader closes it when
	 * its loop ends.
	 */
	HIDDevice	dev = null;
	/**
	 * Released by the reader thread just after `dev` is closed.
	 */
	HIDManager  hid_mgr;
	/**
	 * Sent with every `LineMessage`, so one observer can tell several lines apart.
	 */
	int iLineId = 0;
	/**
	 * The line's own channel, so a second AD102 does not replace the first one's.
	 */
	public AD800 channel  = null;
	/**
	 * Static, so it is shared by all instances. It holds the 8-digit serial once a full 128-byte
	 * memory reply has been collected, and stays empty until then.
	 */
	public static String DeviceSN = "";
    /**
     * Static dotted version string, written by the `0x03` ACK case.
     */
    public static String DeviceVer = "";
	
	/**
	 * Raw reports accepted by the reader thread, kept in arrival order. The parser removes them
	 * from the head, and every access goes through `sReadLock`.
	 */
	public List<byte[]> m_ReadBuffList = new ArrayList<byte[]>();//存放读数据
	/**
	 * Frames queued by `SendDataToDevice` and `SendDeviceCheckControlCmd`, removed from the head
	 * under `sWriteLock`.
	 */
	public List<byte[]> m_WriteBuffList = new ArrayList<byte[]>();//写数据
	/**
	 * Both locks are static, so the queues of every `AD102` instance share the same two monitors
	 * even though each instance has its own lists.
	 */
	private static final Object[] sWriteLock = new Object[0];
	private static final Object[] sReadLock = new Object[0];
	/**
	 * Sequence byte written into byte 2 of each outgoing frame. As a signed byte, incrementing
	 * past 127 gives -128, so the value sent still runs through all 256 bit patterns and comes
	 * back to 0. `GetSnAndVersion` also uses it as its step counter.
	 */
	public byte	m_DataPackIndex = 0;	
	/**
	 * Number of bytes of `0x11` replies gathered so far. It is reset to 0 once 128 bytes are
	 * reached.
	 */
	private int m_MemBuffLen = 0;
	/**
	 * Only the first 128 bytes are ever filled, because a chunk is copied only if the total stays
	 * at or below 128.
	 */
	private byte[] m_MemBuffer = new byte[256];
	
	/**
	 * These runnables and threads are created in `start()` and set to null in `stop()`. `start()`
	 * treats a non-null `mLoop` as already running.
	 */
	private UsbReadRunnable mReadLoop;
	private UsbRunnable mLoop;
	private CountRunnable mCountLoop;
	private Thread mUsbThread;
	private Thread mUsbReadThread;
	private Thread mUsbWriteThread;
	private Thread mCountThread;
    /**
     * Volatile, so a `stop()` on any thread is seen by all three loops without locking.
     */
    private volatile boolean	mStop = false;
	
	/**
	 * `channel` must exist before `start()`, which reads `channel.m_State`. The device must be
	 * open before `start()`, because the reader thread calls `dev.readTimeout` at once. If
	 * `openByPath` throws, the exception propagates and no thread is started.
	 */
	public AD102(String path, int lineid) throws Exception {
		channel  = new AD800(this);
		hid_mgr = HIDManager.getInstance();
        dev = hid_mgr.openByPath(path);
		iLineId = lineid;

        start();
	}
	
	/**
	 * The answer can be stale by the time the caller dequeues. That is why
	 * `GetReceivedDataFromQueue` turns an empty list into null instead of failing.
	 */
	public boolean IsThereAnyReceivedData() {
        boolean res = false;
        synchronized (sReadLock) {
            if (!m_ReadBuffList.isEmpty()) 
            	res = true;
        }
        return res;
    }
     
    public AD800 getChannel() {
		return channel;
	}

    /**
     * Checked under `sWriteLock`; like the read-side check, the result can change as soon as the
     * lock is released.
     */
    public boolean IsThereAnySentData() {
        boolean res = false;

        synchronized (sWriteLock) {
            if (!m_WriteBuffList.isEmpty())
            	res = true;
        }
        
        return res;
    }

    /*
    设备底层检测控制命令
    */
    public void SendDeviceCheckControlCmd() {
        // Same header layout as `SendDataToDevice`. Byte 0 is 2, and byte 1 is 4 plus the payload
        // length (3 payload bytes give 7). Byte 2 is the pack index, byte 3 is channel 0, and the
        // payload starts at byte 6.
        byte[] mSendBuffer = new byte[64];
        for (int i = 0; i < 64; i++) {
            mSendBuffer[i] = 0;
        }

        mSendBuffer[0] = 2;
        mSendBuffer[1] = 7;
        mSendBuffer[2] = m_DataPackIndex;
        mSendBuffer[3] = 0;
        mSendBuffer[4] = 0;
        mSendBuffer[5] = 0;
        mSendBuffer[6] = 48;
        mSendBuffer[7] = 1;
        mSendBuffer[8] = (byte) 0xFF;
        
        m_WriteBuffList.add(mSendBuffer);
        m_DataPackIndex++;
        if (m_DataPackIndex > 255) {
            m_DataPackIndex = 0;
        }
    }

    /**
     * Removes and returns the oldest queued frame. On an empty list, `get(0)` throws
     * `IndexOutOfBoundsException`, which is caught and logged, and null is returned.
     */
    public byte[] GetSentDataFromQueue()
    {
        try 
        {
            synchronized (sWriteLock) 
            {
                byte res[] = new byte[64];
                res = m_WriteBuffList.get(0);
                m_WriteBuffList.remove(0);
                return res;
            }
        } 
        catch (Exception e) 
        {
            e("GetWriteDataFromQueue exception " + e.getLocalizedMessage());
            if (!m_WriteBuffList.isEmpty())
                m_WriteBuffList.remove(0);
        }
        
        return null;
    }
    
    /**
     * Swallows the interruption after printing it, so interrupting a loop thread does not end it.
     * Only `mStop` ends the loops.
     */
    private void Sleep(int milliseconds){
    	 try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Writes to stdout. `msg.toString()` throws `NullPointerException` if `msg` is null.
     */
    public void l(Object msg) {
    	System.out.println(TAG + ">==< " + msg.toString() + " >==<");
    }
    /**
     * Same as `l`, but writes to stderr.
     */
    public void e(Object msg) {
    	System.err.println(TAG + ">==< " + msg.toString() + " >==<");
    }
    
    /**
     * Removes and returns the oldest received report. On an empty list the exception is caught
     * silently and null is returned, and callers then sleep 1 ms.
     */
    public byte[] GetReceivedDataFromQueue()
    {
        try 
        {
            synchronized (sReadLock)
            {
                byte res[] = new byte[64];
                res = m_ReadBuffList.get(0);
                m_ReadBuffList.remove(0);
                return res;
            }
        }
        catch (Exception e)
        {
        	if (!m_ReadBuffList.isEmpty())
        		m_ReadBuffList.remove(0);
        }

        return null;
    }
    
    /**
     * Report layout assumed here: byte 1 counts the four header bytes 2–5 plus the payload that
     * starts at byte 6. Bytes 4–5 hold a big-endian voltage word, and the low 7 bits of byte 3
     * select the channel.
     */
    @Override
    public void run() {
    	int iLen = 0, iPos = 0, iChannel = 0;
    	try {		
    		while (!mStop) {
    			try {
    				try {
	    				if (!IsThereAnyReceivedData()) {
			                Sleep(1);
			                continue;
			            }
    				} catch (Exception e) {
    					e("IsThereAnyReceivedData: " + e.getMessage());
    					Sleep(1);
    					continue;
    				}
		            byte[] readBuff = null;
		            try {
		            	readBuff = GetReceivedDataFromQueue();
		                if (readBuff == null) {
		                	Sleep(1);
		                	continue;
		                }
		            } catch(Exception e) {
		            	Sleep(1);
		            	continue;
		            }
		            try {
			            // The reader accepts byte 1 only in 4..127 (a signed comparison `> 3`), so
			            // queued reports give `iLen` from 0 to 123. A byte 1 of 12 leaves 8
			            // payload bytes.
			            iLen = readBuff[1] - 4;
			            iChannel = readBuff[3] & 0x7F;
			            iPos = 6;
		            	// Masking with `0x7F` keeps the channel in 0..127, so only values 8..127
		            	// are rejected here.
		            	if (iChannel < 0 || iChannel >= 8 || iLen < 0) {
		            		continue;
		            	}
		            } catch (Exception e) {
		            	e("UsbRunnable Middle: " + e.getMessage());
		            }
		            if (mStop) break;
		            
		            try {
		            	// Voltage
		                int iVoltage = ((readBuff[4] & 0xFF) * 256 + (readBuff[5] & 0xFF)) & 0xFFFF;
			            channel.GetVoltage(iVoltage);
		            } catch (Exception e) {
		            	e("UsbRunnable Voltage: " + e.getMessage());
		            }

		            // Analyze Command
		            try {
			            // Each sub-packet is a type byte, a length byte and that many data bytes,
			            // so it takes length + 2 bytes. With `iLen` 8 and a length byte of 3,
			            // bytes 6..10 are analysed, leaving `iLen` 3 at position 11. A next length
			            // of 1 (1 < 3) uses bytes 11..13 and ends the loop at 0. A length byte at
			            // or above what remains stops parsing.
			            while (iLen > 0)
			    		{
			                byte szPacketLen = readBuff[iPos + 1];
			                if (szPacketLen >= iLen)    
			                	break;
			                AnalyseCommand(iChannel, readBuff, iPos, szPacketLen + 2);
			                iLen -= szPacketLen + 2;
			                iPos += szPacketLen + 2;
			            }
		            } catch (Exception e) {
		            	e("UsbRunnable Analyze;" + e.getLocalizedMessage());
		            }
    			} catch (Exception e) {
	            	e("UsbRunnable Exception:" + e.getLocalizedMessage());
	            }		    
    		}
		    System.gc();
    	} catch (Exception e) {
    		e("UsbRunnable out Exception:" + e.getLocalizedMessage());
    	}
    }
    
    /**
     * A fresh 64-byte buffer is made for every read, because the array itself is put in the queue
     * and must not be overwritten by the next read. The 100 ms timeout makes the loop recheck
     * `mStop` at least that often while the device is quiet. Any read failure calls `stop()`,
     * which ends all three loops. The device is closed and the manager released only after this
     * loop exits, so no read from this thread is outstanding at that point.
     */
    private class UsbReadRunnable implements Runnable {
		@Override
		public void run() {
			try {
				while (!mStop) {
		    		try {
			            byte[] mRecvBuffer = new byte[64];
						int p = dev.readTimeout(mRecvBuffer, 100);
						
						if (mStop) break;
			            if (p > 0)
			            {
			                // Only reports with byte 0 equal to 3 and a byte 1 above 3 are queued;
			                // everything else read is dropped.
			                if (mRecvBuffer[0] == 3 && mRecvBuffer[1] > 3)
			                {
			                    synchronized (sReadLock) {
			                        m_ReadBuffList.add(mRecvBuffer);
			                    }
			                }
			            }
		    		} catch (Exception e) {
		    			stop();
		    		}
				}
			    dev.close();
			    hid_mgr.release();
			    System.gc();
			} catch (Exception e) {
				stop();
			}
		}
    }
	
	/**
	 * This is the parser that `start()` actually runs, using the layout and sub-packet walk shown
	 * in `run()`. Each stage has its own try block, so a failure in the voltage step still lets
	 * the sub-packets of the same report be analysed. A failed dequeue only costs a 1 ms sleep.
	 */
	private class UsbRunnable implements Runnable {
		@Override
		public void run() {
	    	int iLen = 0, iPos = 0, iChannel = 0;
	    	try {		
	    		while (!mStop) {
	    			try {
	    				try {
		    				if (!IsThereAnyReceivedData()) {
				                Sleep(1);
				                continue;
				            }
	    				} catch (Exception e) {
	    					e("UsbRunnable IsThereAnyReceivedData: " + e.getMessage());
	    					Sleep(1);
	    					continue;
	    				}
			            byte[] readBuff = null;
			            try {
			            	readBuff = GetReceivedDataFromQueue();
			                if (readBuff == null) {
			                	Sleep(1);
			                	continue;
			                }
			            } catch(Exception e) {
			            	Sleep(1);
			            	continue;
			            }
			            try {
				            iLen = readBuff[1] - 4;
				            iChannel = readBuff[3] & 0x7F;
				            iPos = 6;
			            	if (iChannel < 0 || iChannel >= 8 || iLen < 0) {
			            		continue;
			            	}
			            } catch (Exception e) {
			            	e("UsbRunnable Middle: " + e.getMessage());
			            }
			            // Rechecked after the header step so no more data is pushed into a channel
			            // once `stop()` has begun.
			            if (mStop) break;
			            
			            try {
			            	// Voltage
			                int iVoltage = ((readBuff[4] & 0xFF) * 256 + (readBuff[5] & 0xFF)) & 0xFFFF;
				            channel.GetVoltage(iVoltage);
			            } catch (Exception e) {
			            	e("UsbRunnable Voltage: " + e.getMessage());
			            }

			            // Analyze Command
			            try {
				            while (iLen > 0)
				    		{
				                byte szPacketLen = readBuff[iPos + 1];
				                if (szPacketLen >= iLen)    
				                	break;
				                AnalyseCommand(iChannel, readBuff, iPos, szPacketLen + 2);
				                iLen -= szPacketLen + 2;
				                iPos += szPacketLen + 2;
				            }
			            } catch (Exception e) {
			            	e("UsbRunnable Analyze;" + e.getLocalizedMessage());
			            }
	    			} catch (Exception e) {
		            	e("UsbRunnable Exception:" + e.getLocalizedMessage());
		            }
	    		}
			    System.gc();
	    	} catch (Exception e) {
	    		e("UsbRunnable out Exception:" + e.getLocalizedMessage());
	    	}
		}
	}
	
	/**
	 * One tick every 10 ms. Every counter below is therefore in milliseconds, and each `+= 10`
	 * assumes one tick has passed. Errors inside a tick, including a null channel after `stop()`,
	 * are printed and the loop goes on until `mStop`.
	 */
	private class CountRunnable implements Runnable {
		@Override
		public void run() {
			while (!mStop) {
				Sleep(10);
				try {
	                // States 4 and 5 add to ring duration, and states 6 and 7 add to call
	                // duration, on every tick.
	                channel.m_CheckVoltageTime += 10;
	                
	                if (4 == channel.m_State || 5 == channel.m_State) {
	                	channel.m_RingDuration += 10;
	                }
	                if (6 == channel.m_State || 7 == channel.m_State) {
	                	channel.m_CallDuration += 10;
	                }

	                // Every 100 ms the collected samples are averaged. When no sample has arrived,
	                // the check stays due and runs on the first tick that has one.
	                if (channel.m_CheckVoltageTime >= 100) {
	                    if (channel.m_VoltageIndex > 0) {
	                    	int Voltage1 = 0, Voltage2 = 0;
	                    	boolean bCheckRing = false;
	                        channel.m_RingOn1 = 0;
	                        channel.m_RingOn2 = 0;
	                        
	                        // Integer average. For example, a sum of 450 over 9 samples gives 50.
	                        // It is published before any state logic runs.
	                        Voltage1 = channel.m_VoltageValue / channel.m_VoltageIndex;
	                        Voltage2 = 0 - Voltage1;

	                        notifyParent(new LineMessage(getLineId(), 2, Voltage1));

	                        if (1 == channel.m_State || 2 == channel.m_State ||
	                            4 == channel.m_State || 5 == channel.m_State) {
	                            bCheckRing = true;
	                        }

	                        // In states 1, 2, 4 and 5, samples at or above +24 and at or below -24
	                        // are counted across all 256 slots. The slots are cleared so the next
	                        // window starts empty.
	                        if (bCheckRing) {
	                            for (int j = 0; j < 256; j++) {
	                                if (channel.m_VoltageArray[j] >= 24) {
	                                    channel.m_RingOn1++;
	                                }

	                                if (channel.m_VoltageArray[j] <= -24) {
	                                    channel.m_RingOn2++;
	                                }

	                                channel.m_VoltageArray[j] = 0;
	                            }
	                        }

	                        channel.m_CheckVoltageTime = 0;
	                        channel.m_VoltageValue = 0;
	                        channel.m_VoltageIndex = 0;

	                        // Swings of both polarities, at least twice each, count as ringing.
	                        // The first such window arms the check and adds 100; the second
	                        // reaches 200. So two windows are needed before the state becomes 4
	                        // and the inbound ring count rises.
	                        if (bCheckRing && channel.m_RingOn1 >= 2 && channel.m_RingOn2 >= 2) {
	                            if (!channel.m_bCheckRingOn) {
	                                channel.m_bCheckRingOn = true;
	                                channel.m_CheckRingOnTime = 0;
	                            }

	                            if (channel.m_bCheckRingOn) {
	                                channel.m_CheckRingOnTime += 100;

	                                if (channel.m_CheckRingOnTime >= 200) {
	                                    channel.m_bCheckIdle = false;
	                                    channel.m_CheckIdleTime = 0;
	                                    channel.m_bCheckPowerOff = false;
	                                    channel.m_CheckPowerOffTime = 0;
	                                    channel.m_bCheckHookOff = false;
	                                    channel.m_CheckHookOffTime = 0;
	                                    channel.m_bCheckRingOn = false;
	                                    channel.m_CheckRingOnTime = 0;

	                                    channel.m_bInbound = true;
	                                    channel.m_RingCnt++;

	                                    if (4 != channel.m_State) {
	                                        channel.m_State = 4;
	                                        notifyParent(new LineMessage(getLineId(), 1, channel.m_State));
	                                    }
	                                }
	                            }
	                            // Skips the power-off, idle and hook-off steps for this tick, as
	                            // does the `continue` in the next branch.
	                            continue;
	                        } else if (4 == channel.m_State && (channel.m_RingOn1 >= 2 || channel.m_RingOn2 >= 2)) {
	                            if (5 != channel.m_State) {
	                                channel.m_RingOffTime = 0;
	                                channel.m_State = 5; // Ring
	                                notifyParent(new LineMessage(getLineId(), 5, channel.m_State));
	                            }
	                            continue;
	                        } else if (5 == channel.m_State) {
	                        	channel.m_RingOffTime += 100;

	                            if (channel.m_RingOffTime >= 3700) {
	                                if (!channel.m_bCheckIdle) {
	                                    channel.m_bCheckIdle = true;
	                                    channel.m_CheckIdleTime = 0;
	                                }
	                            }
	                        }

	                        // The average picks one check: 3 or below arms power-off, 4..23 arms
	                        // hook-off, and 24 or above arms idle except in state 5. A check
	                        // already armed keeps its running timer.
	                        if (Voltage1 <= 3) {
	                            if (!channel.m_bCheckPowerOff) {
	                                channel.m_bCheckPowerOff = true;
	                                channel.m_CheckPowerOffTime = 0;
	                            }
	                        } else if (Voltage1 > 3 && Voltage1 < 24) {
	                            if (!channel.m_bCheckHookOff) {
	                                channel.m_bCheckHookOff = true;
	                                channel.m_CheckHookOffTime = 0;
	                            }
	                        } else if (Voltage1 >= 24) {
	                        	if (5 != channel.m_State) {
		                            if (!channel.m_bCheckIdle) {
		                                channel.m_bCheckIdle = true;
		                                channel.m_CheckIdleTime = 0;
		                            }
	                        	}
	                        }
	                    }
	                }

	                // Power-off needs 3000 ms, or 300 ticks, after arming. It notifies first with
	                // the state being left, then with state 1, and clears every detection flag.
	                if (channel.m_bCheckPowerOff) {
	                	channel.m_CheckPowerOffTime += 10;

	                    if (channel.m_CheckPowerOffTime >= 3000) {
	                        if (1 != channel.m_State) {
	                        	try{
	                        		notifyParent(new LineMessage(getLineId(), 1, channel.m_State));
	                            }catch(Exception e){System.err.println("UsbController: " + e.getLocalizedMessage());}
	                            channel.m_State = 1; // line down
	                            notifyParent(new LineMessage(getLineId(), 1, channel.m_State));
	                            channel.m_bCheckIdle = false;
	                            channel.m_CheckIdleTime = 0;
	                            channel.m_bCheckPowerOff = false;
	                            channel.m_CheckPowerOffTime = 0;
	                            channel.m_bCheckHookOff = false;
	                            channel.m_CheckHookOffTime = 0;
	                            channel.m_bCheckRingOn = false;
	                            channel.m_CheckRingOnTime = 0;
	                        }
	                    }
	                }

	                // Idle needs 800 ms. Before entering state 2, a message carrying the old
	                // state's own code and 0 is sent for states 1, 5, 6 and 7. All call, ring,
	                // DTMF and FSK data of the channel is then cleared.
	                if (channel.m_bCheckIdle) {
	                	channel.m_CheckIdleTime += 10;
	                    if (channel.m_CheckIdleTime >= 800) {
	                        if (2 != channel.m_State) {
	                        	milliToString(channel.m_RingDuration);
	                        	milliToString(channel.m_CallDuration);
	                            if (1 == channel.m_State) {
	                            	notifyParent(new LineMessage(getLineId(), 1, 0));
	                            }
	                            else if (5 == channel.m_State) {
	                            	notifyParent(new LineMessage(getLineId(), 5, 0));
	                            }
	                            else if (6 == channel.m_State) {
	                            	notifyParent(new LineMessage(getLineId(), 6, 0));
	                            }
	                            else if (7 == channel.m_State) {
	                            	notifyParent(new LineMessage(getLineId(), 7, 0));
	                            }
	                            channel.Dialed = "";
	                            channel.m_State = 2; // idle
	                            notifyParent(new LineMessage(getLineId(), 2, channel.m_State));

	                            channel.m_bCheckIdle = false;
	                            channel.m_CheckIdleTime = 0;
	                            channel.m_bCheckPowerOff = false;
	                            channel.m_CheckPowerOffTime = 0;
	                            channel.m_bCheckHookOff = false;
	                            channel.m_CheckHookOffTime = 0;
	                            channel.m_DtmfDetectTime = 0;
	                            channel.m_CallDuration = 0;

	                            channel.m_bCheckRingOn = false;
	                            channel.m_CheckRingOnTime = 0;
	                            channel.m_RingCnt = 0;
	                            channel.m_RingOn1 = 0;
	                            channel.m_RingOn2 = 0;
	                            channel.m_bInbound = false;
	                            channel.m_RingOffTime = 0;
	                            channel.m_RingDuration = 0;

	                            channel.m_FSKCIDDataSize = 0;
	                            channel.m_iCarry = 0;
	                            channel.m_DtmfSize = 0;

	                            for (int j = 0; j < channel.m_DtmfNum.length; j++) {
	                            	channel.m_DtmfNum[j] = 0;
	                            }
	                            for (int j = 0; j < channel.m_szFSKCIDData.length; j++) {
	                            	channel.m_szFSKCIDData[j] = 0;
	                            }
	                            for (int j = 0; j < channel.m_FskNum.length; j++) {
	                            	channel.m_FskNum[j] = 0;
	                            }
	                        }
	                    }
	                }

	                // While outbound, with DTMF digits present and not yet in state 7, every
	                // hook-off tick adds 10 to the DTMF time. That time is not cleared when
	                // hook-off fires, so it builds up over repeated 200 ms rounds.
	                if (channel.m_bCheckHookOff) {
	                    if (!channel.m_bInbound && !channel.Dtmf.isEmpty() && 7 != channel.m_State) {
	                    	channel.m_DtmfDetectTime += 10;
	                    }

	                    channel.m_CheckHookOffTime += 10;

	                    // Hook-off fires after 200 ms. An inbound call moves to state 6.
	                    // Otherwise, more than 4000 ms of DTMF time, about 401 ticks, moves to
	                    // state 7 and copies `Dtmf` into `Dialed`; less than that gives state 3.
	                    if (channel.m_CheckHookOffTime >= 200) {
	                    	channel.m_bCheckIdle = false;
	                    	channel.m_CheckIdleTime = 0;
	                    	channel.m_bCheckPowerOff = false;
	                    	channel.m_CheckPowerOffTime = 0;
	                    	channel.m_bCheckHookOff = false;
	                    	channel.m_CheckHookOffTime = 0;
	                    	channel.m_bCheckRingOn = false;
	                    	channel.m_CheckRingOnTime = 0;
	                    	channel.m_RingCnt = 0;
	                    	channel.m_RingOn1 = 0;
	                    	channel.m_RingOn2 = 0;
	                    	channel.m_RingOffTime = 0;

	                        if (channel.m_bInbound) {
	                            if (6 != channel.m_State) {
	                            	channel.m_CallDuration = 0;
	                            	channel.m_State = 6; // hook off
	                                notifyParent(new LineMessage(getLineId(), 1, channel.m_State));
	                            }
	                        } else {
	                            if (channel.m_DtmfDetectTime > 4000) {
	                                if (7 != channel.m_State) {
	                                	channel.m_State = 7; // dialed
	                                    channel.m_CallDuration = 0;
	                                    channel.Dialed = channel.Dtmf;
	                                    notifyParent(new LineMessage(getLineId(), 1, channel.m_State));
	                                }
	                            } else {
	                                if (3 != channel.m_State) {
	                                	channel.m_State = 3; // dial tone
	                                    notifyParent(new LineMessage(getLineId(), 3, channel.m_State));
	                                }
	                            }
	                        }
	                    }
	                }
	            } catch (Exception e) {
	            	System.err.println("Count Service: " + e.getMessage());
	            }
			}
		}
		
	}
	
	/**
	 * A sub-packet starts at `iPos` with its type byte, then its data length, then the data from
	 * `iPos + 2`. FSK (`0x31`) and DTMF (`0x32`) data go to `channel` with that offset and length.
	 * Any other type than these and `0x30` is ignored.
	 */
	private void AnalyseCommand(int iChannel, byte[] pszData, int iPos, int iLen)
    {
        if (iChannel < 0 || iChannel >= 8)    
        	return;

        switch (pszData[iPos])
        {
            case 0x31:                  //FSK数据
                {
                	channel.FskData(pszData, iPos + 2, pszData[1 + iPos]);
                }
                break;
                
            case 0x32:                  //DTMF数据
            	{
            		channel.DTMFData(pszData, iPos + 2, pszData[1 + iPos]);
                }
                break;
                
            case 0x30:
                {
                    // A status byte of 0 is required. The ACK body starts after it, and its length
                    // drops by 1 for that status byte.
                    if (pszData[iPos + 2] == 0) {
                        AnalyseACKCommand(iChannel, pszData, iPos + 3, pszData[iPos + 1] - 1);
                    }
                }
                break;
                
            default:
                break;
        }
    }
    
	/**
	 * The byte at `iPos` is the ACK type, and `iLen` counts it together with the bytes after it.
	 */
	void AnalyseACKCommand(int iChannel, byte[] pszData, int iPos, int iLen) {
		// This local hides the static DeviceVer. The field is set once the version is built.
		String DeviceVer = "";
		
        switch (pszData[iPos])
        {
            case 0x03:
                	{
        				int i = 0;
        	    		// The bytes after the type are joined as signed decimals. With `iLen` 4
        	    		// and bytes 1, 2, 3, the result is "1.2.3", and a byte of `0x80` would
        	    		// print as -128. With `iLen` 1 or less, the version is empty.
        	    		for (i = 1; i < iLen; i++) {
        	    			if (i == iLen - 1) {
        	    				DeviceVer += pszData[iPos + i];
        	    			} else {
        	    				DeviceVer += pszData[iPos + i] + ".";
        	    			}
        	    		}
        	    		getChannel().Version = DeviceVer;
        	    		AD102.DeviceVer = DeviceVer;
        	    		notifyParent(new LineMessage(getLineId(), 0, 0));
        			}
                break;
            case 0x11:
                	{
                   		// After the decrement, `iLen` is the count of bytes following the type
                   		// byte, which are copied from `iPos + 1`.
                   		iLen--;
        				int m_SN = 0;
            			if (iLen < 1) {
            				break;
            			}
            			
            			// A chunk that would push the total past 128 is dropped whole, so the
            			// total can only reach exactly 128.
            			if (m_MemBuffLen + iLen <= 128) {
            				System.arraycopy(pszData, iPos + 1, m_MemBuffer, m_MemBuffLen, iLen);
            				m_MemBuffLen += iLen;
            			}
            			
            			if (m_MemBuffLen >= 128) {
            				m_MemBuffLen = 0;
            				// Bytes 1–4 of the gathered block are read little-endian. `0x39`,
            				// `0x30`, 0, 0 gives 12345, formatted "00012345". All four bytes
            				// `0xFF` make -1, which equals `0xFFFFFFFF`, and then no serial is
            				// stored.
            				m_SN = m_MemBuffer[1] & 0xFF;
            				m_SN |= (m_MemBuffer[2] & 0xFF) << 8;
            				m_SN |= (m_MemBuffer[3] & 0xFF) << 16;
            				m_SN |= (m_MemBuffer[4] & 0xFF) << 24;
            				if (m_SN != 0xFFFFFFFF)
            				{
            					DeviceSN = String.format("%08d", m_SN);
            					getChannel().Serial = DeviceSN;
            					notifyParent(new LineMessage(getLineId(), 0, 0));
            				}
            			}
                	}
                break;
            default:
                break;
        }
	}
	
	/**
	 * Queues a four-byte payload for the given channel through `SendDataToDevice`; nothing is
	 * written to the device here.
	 */
	public void SendHangUpCommand(int iChannel) {
        byte buffer[] = {0x30, 0x02, 0x0a, 0};
        SendDataToDevice(iChannel, buffer, 4);
    }
    
	/**
	 * `Length` must be at most 58, so that `6 + Length` fits the 64-byte frame, and must not
	 * exceed `pBuffer`'s size. Otherwise `ArrayIndexOutOfBoundsException` is thrown. For the
	 * hang-up payload, `Length` 4 makes byte 1 equal 8. Byte 3 takes `iChannel % 8`, so 9 becomes
	 * 1.
	 */
	void SendDataToDevice(int iChannel, byte[] pBuffer, int Length) {
		byte[] pWriteBuff = new byte[64];
		int i = 0;
		
		for ( i = 0; i < 64; i++) {
			pWriteBuff[i] = 0;
		}
		
		pWriteBuff[0] = 0x02;
		pWriteBuff[1] = (byte) (4 + Length);
		pWriteBuff[2] = m_DataPackIndex;
		pWriteBuff[3] = (byte) (iChannel % 8);
		pWriteBuff[4] = 0;
		pWriteBuff[5] = 0;
		
		for (i = 0; i < Length; i++) {
			pWriteBuff[6 + i] = pBuffer[i];
		}
		
		m_WriteBuffList.add(pWriteBuff);
		m_DataPackIndex++;
		
		if (m_DataPackIndex > 255) {
			m_DataPackIndex = 0;
		}
	}

    /**
     * May be called from the reader thread on a read error, and again on later errors. The
     * `LineMessage` is sent before observers are removed, so listeners still hear it. The 10 ms
     * sleep gives the loops a chance to see `mStop`. After `channel` is nulled, any loop tick that
     * still runs fails and is caught. The device itself is closed by the reader thread, not here.
     */
    public void stop() {

    	mStop = true;
    	notifyParent(new LineMessage(getLineId(), 1, 1));
    	Sleep(10);
    	if (mStop) {
    		deleteObservers();
	    	mCountThread = null;
	    	mCountLoop = null;
	    	mUsbReadThread = null;
	    	mReadLoop = null;
	    	mUsbThread = null;
	    	mLoop = null;
	    	channel = null;
	    	
	    	try {
	        	System.gc();
	    	} catch (Exception e) {
	    		notifyParent(new LineMessage(getLineId(), 1, 1));
	    	}
    	}
    	l("stop");
    }
    
    /**
     * Called only from the constructor. If `mLoop` is already set, it just clears `mStop` and
     * starts nothing new. The reader is started first so reports are being queued before the
     * parser and counter run. All three threads run at maximum priority.
     */
    private void start() {
    	l("start handler");
    	
    	try {
	    	if (mLoop != null) {
				mStop = false;
	    		l("Running already");
    			return ;
    		}
    		
	    	mLoop = null;
	    	mUsbThread = null;
	    	
	    	mReadLoop = null;
	    	mUsbReadThread = null;
	    	
	    	mCountLoop = null;
	    	mCountThread = null;
	    	mStop = false;
	    	
	    	if (mStop) return;
	    	
	    	mReadLoop = new UsbReadRunnable();
	    	mLoop = new UsbRunnable();
	    	mCountLoop = new CountRunnable();
	    	
	    	mUsbReadThread = new Thread(mReadLoop);
	    	mUsbReadThread.setPriority(Thread.MAX_PRIORITY);
	    	mUsbReadThread.start();
	    	
	    	mUsbThread = new Thread(mLoop);
	    	mUsbThread.setPriority(Thread.MAX_PRIORITY);
	    	mUsbThread.start();
	    	
	    	mCountThread = new Thread(mCountLoop);
	    	mCountThread.setPriority(Thread.MAX_PRIORITY);
	    	mCountThread.start();
	    	// Tells observers the starting state of the line.
	    	notifyParent(new LineMessage(getLineId(), 1, channel.m_State));
	    	l("handler init end");
    	} catch (Exception e) {
    		e(e);
    	}
    }
    
    /**
     * `Observable` delivers only after `setChanged()`, and `notifyObservers` clears the flag
     * again. Observers run synchronously on the calling thread, so a slow observer delays that
     * thread's loop, for example the 10 ms counting tick.
     */
    private void notifyParent(LineMessage msg) {
    	setChanged();
    	notifyObservers(msg);
    }
    
    public int getLineId() { 
    	return iLineId; 
    }
    
    /**
     * Runs a direct handshake on the device, bypassing both queues, with a blocking `dev.read` and
     * `dev.write` per step. `==` compares references, so the loop runs only while a field still
     * holds its initial empty literal. The `cnt` check limits it to one pass of 22 steps.
     * Afterwards, `m_DataPackIndex` is left at 22, so later queued frames continue from there.
     */
    private void GetSnAndVersion() {
    	int cnt = 0;
    	
    	while (DeviceSN == "" || DeviceVer == "") {
    		if (cnt++ >= 1) break;
    		m_DataPackIndex = 0;
    		while (m_DataPackIndex < 22) {
    			if (mStop) return;
    			try {
		            byte[] mRecvBuffer = new byte[512];
					int p = dev.read(mRecvBuffer);
		            if (p > 0)
		            {
		                if (mRecvBuffer[0] == 3 && mRecvBuffer[1] > 4)
		                {
		                    // Only the first sub-packet of each reply is analysed, as channel 0.
		                    AnalyseCommand(0, mRecvBuffer, 6, mRecvBuffer[7] + 2);
		                }
		                
		                byte[] sendByte = new byte[64];
		            	for (int i = 0; i < 64; i++) {
		            		sendByte[i] = 0;
		            	}
		            	
		            	// Frames follow the `SendDataToDevice` layout. Byte 1 equal to 7 means 3
		            	// payload bytes, and 9 means 5.
		            	if (m_DataPackIndex == 0) {
			            	sendByte[0] = 2;
			            	sendByte[1] = 7;
			            	sendByte[6] = 0x30;
			            	sendByte[7] = 1;
			            	sendByte[8] = 3;
		            	}
		            	else if (m_DataPackIndex == 1) {
			            	sendByte[0] = 2;
			            	sendByte[1] = 9;
			            	sendByte[2] = 1;
			            	sendByte[6] = 0x30;
			            	sendByte[7] = 3;
			            	sendByte[8] = 0x11;
			            	sendByte[9] = 0;
			            	sendByte[10] = 1 * 30;
		            	}
		            	else if (m_DataPackIndex == 2) {
			            	sendByte[0] = 2;
			            	sendByte[1] = 9;
			            	sendByte[2] = 2;
			            	sendByte[6] = 0x30;
			            	sendByte[7] = 3;
			            	sendByte[8] = 0x11;
			            	sendByte[9] = 2 * 15;
			            	sendByte[10] = 1 * 30;
		            	}
		            	else if (m_DataPackIndex == 3) {
			            	sendByte[0] = 2;
			            	sendByte[1] = 9;
			            	sendByte[2] = 3;
			            	sendByte[6] = 0x30;
			            	sendByte[7] = 3;
			            	sendByte[8] = 0x11;
			            	sendByte[9] = 3 * 20;
			            	sendByte[10] = 1 * 30;
		            	}
		            	else if (m_DataPackIndex == 4) {
			            	sendByte[0] = 2;
			            	sendByte[1] = 9;
			            	sendByte[2] = 4;
			            	sendByte[6] = 0x30;
			            	sendByte[7] = 3;
			            	sendByte[8] = 0x11;
			            	sendByte[9] = 4 * 15 * 2;
			            	sendByte[10] = 1 * 30;
		            	}
		            	else if (m_DataPackIndex == 5) {
			            	sendByte[0] = 2;
			            	sendByte[1] = 9;
			            	sendByte[2] = 0x54;
			            	sendByte[6] = 0x30;
			            	sendByte[7] = 3;
			            	sendByte[8] = 0x11;
			            	sendByte[9] = 4 * 30;
			            	sendByte[10] = 8;
		            	}
		            	else if (m_DataPackIndex > 5 && m_DataPackIndex < 22) {
		            		// For steps 6..21, byte 3 selects a channel. Even steps give
		            		// `(6-4)/2-1 = 0` up to `(20-4)/2-1 = 7`, and odd steps give
		            		// `(7-5)/2-1 = 0` up to `(21-5)/2-1 = 7`, so each of the 8 channels
		            		// gets two frames.
		            		if (m_DataPackIndex % 2 == 0) {
			            		sendByte[0] = 0x02;
				            	sendByte[1] = 0x09;
				            	sendByte[2] = m_DataPackIndex;
				            	sendByte[3] = (byte) ((m_DataPackIndex - 4) / 2 - 1);
				            	sendByte[6] = 0x30;//ACK
				            	sendByte[7] = 3;
				            	sendByte[8] = 5;
				            	sendByte[9] = 11;
				            	sendByte[10] = 0;
		            		} else {
			            		sendByte[0] = 0x02;
				            	sendByte[1] = 0x09;
				            	sendByte[2] = m_DataPackIndex;
				            	sendByte[3] = (byte) ((m_DataPackIndex - 5) / 2 - 1);
				            	sendByte[6] = 0x30;//ACK
				            	sendByte[7] = 3;
				            	sendByte[8] = 4;
				            	sendByte[9] = 4;
				            	sendByte[10] = 32;
		            		}
		            	}
		            	dev.write(sendByte);
		            }
    			} catch (Exception e) {
	    			e("transfer:" + e.getLocalizedMessage());
	    		}
    			// Advanced even after a failed step, so one failed exchange does not stall the
    			// handshake.
    			m_DataPackIndex++;
    		}
    	}
    }
    
    /**
     * For example, 3723004 ms gives "01:02:03.004". Hours wrap at 24, so 25 hours shows as 01.
     */
    public static String milliToString(long millis) {
        long hrs = TimeUnit.MILLISECONDS.toHours(millis) % 24;    
        long min = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;    
        long sec = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
        long mls = millis % 1000;
        return String.format("%02d:%02d:%02d.%03d", hrs, min, sec, mls);
    }
}
