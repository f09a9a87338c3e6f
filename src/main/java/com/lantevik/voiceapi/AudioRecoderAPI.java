/*
 * Records microphone audio on demand, judges from the live loudness when the speaker has finished
 * or never started, then sends the recording to one of two SOAP recognition services and passes
 * the parsed result to the registered listeners. Static methods hold a single session instance
 * (ara) and the shared setup, so initWithOrigin must run before start; it sets the service
 * addresses, the device fields and their encrypted forms. start builds the instance and calls
 * startRecoder, which opens the AudioRecord and launches two threads. StartThread writes PCM to a
 * file, then uploads it and reports the result; MyThread reads each finished block, measures its
 * level and sets the quit and recoderOk flags that the recording loop checks. State changes go to
 * the OnStateChangeListener and, when GlobalParam.dialog is 1, to the dialog; cancel and release
 * set the cancel flag, which each later step checks before doing more work.
 */
package com.lantevik.voiceapi;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.lantevik.bean.GetResultByADCodeResult;
import cn.lantevik.bean.VoiceResult;

import com.lantevik.Encryption.Encryption;
import com.lantevik.dialog.MyDialog;
import com.lantevik.entity.RecodError;
import com.lantevik.entity.Result;
import com.lantevik.entity.VoiceData;
import com.lantevik.getsoapobject.LantevikHttpTransportSE;
import com.lantevik.global.GlobalFun;
import com.lantevik.global.GlobalParam;
import com.lantevik.listener.OnErrorListener;
import com.lantevik.listener.OnGetResultListener;
import com.lantevik.listener.OnStateChangeListener;
import com.ryong21.encode.Speex;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * The Class AudioRecoderAPI.
 */
public class AudioRecoderAPI {

	/** The scl. */
	private static OnStateChangeListener scl;

	/** The grl. */
	private static OnGetResultListener grl;

	/** the PICKOUTTIME key. */
	public static int KEY_PICKOUTTIME = 0;
	/** The IDENTIFYOUTTIME key. */
	public static int KEY_IDENTIFYOUTTIME = 1;
	/** The Dialog key. */
	public static int KEY_DIALOG = 2;
	/** The RECORDTIMELENGTH key. */
	public static int KEY_RECORDTIMELENGTH = 3;
	/** The DECIBEL key. */
	public static int KEY_DECIBEL = 4;
	/** The LANGTYPE key. */
	public static int KEY_LANGTYPE = 6;
	/** The TIMEOUT key. */
	public static int KEY_TIMEOUT = 7;
	/** The POI_LOCATION key. */
	public static int KEY_POI_LOCATION = 8;
	/** The MAPTYPE key. */
	public static int KEY_MAPTYPE = 9;
	/** The RESULTTYPE key. */
	public static int KEY_RESULT_TYPE = 10;
	/** The APPID. */
	private static String appID = "";
	/** The APPVERSION. */
	private static String appVersion = "";
	/** The MACADDRESS. */
	private static String macAddress = "";
	/** The MOBILENUM. */
	private static String mobileNum = "";
	/** The USERID. */
	private static String userID = "";
	/** The MOBILETY. */
	private static String mobileType = "";
	/** The KEY. */
	private static String key = "";
	/** The KEYWORDADRESS. */
	private static String keywordAddress = "";
	/** The NATUREADRESS. */
	private static String natureAddress = "";

	/** The ara. */
	private static AudioRecoderAPI ara = null;

	/** The dialog class. */
	private static MyDialog mdialog = null;

	/**
	 * Stored by initWithOrigin and used by start to build the dialog, so it is null until
	 * initWithOrigin has run.
	 */
	private static Context mcontext = null;

	/**
	 * One AudioRecord shared by all sessions; initAudioRecoders creates it and startAudioRecoder
	 * always releases and nulls it when recording ends.
	 */
	private static AudioRecord audioInput = null;

	/**
	 * The Class AudioRecoderHelper.
	 */
	private class AudioRecoderHelper {

		/** The input buffer. */
		private short inputBuffer[][] = null;

		/** The input buffer which. */
		private int inputBufferWhich = 0;

		/** The input buffer index. */
		private int inputBufferIndex = 0;

		/** The input block size. */
		private int inputBlockSize = 0;

		/** The running. */
		private boolean running = false;

		/**
		 * Inits the audio recoder.
		 * 
		 * @return true, if successful
		 */
		private boolean InitAudioRecoder() {
			// Storage is checked first because the raw PCM goes to a file. On failure, error 5
			// goes straight to the result listener (needsend is true), quit stops MyThread, and
			// the flags are reset so a later start is not blocked.
			if (!GlobalFun.hasSdcard()) {
				ReturnErrorMessage(5, "Sdcard无法访问，请检查Sdcard访问权限 1291", true);
				Log.i("DIALOG", "InitAudioRecoder  INIT HAS NO SDCARD");
				cancel = false;
				flagStartThread = false;
				quit = true;
				return false;
			}
			// createNewFile leaves an existing file in place, and deleteOnExit only marks the file
			// for removal when the VM exits; startAudioRecoder truncates the file when it opens
			// its output stream.
			File file = new File(GlobalParam.getAudioFileFullPath());
			try {
				file.deleteOnExit();
				file.createNewFile();
			} catch (IOException e) {
				Log.i("DIALOG", "InitAudioRecoder 1293" + e.getMessage());
				ReturnErrorMessage(5, "Sdcard无法访问，请检查Sdcard访问权限 1306", true);
				cancel = false;
				flagStartThread = false;
				quit = true;
				return false;
			}
			// running is the flag the read loop in startAudioRecoder tests. stopReader,
			// timerStopReader or a read error clears it.
			running = true;
			return true;
		}

		/**
		 * Stop reader.
		 */
		private void stopReader() {
			// Clearing running ends the read loop after its current pass. Setting quit also ends
			// MyThread's polling loop, so level analysis stops at the same time.
			this.running = false;
			quit = true;
		}

		/**
		 * Timer stop reader.
		 */
		private void timerStopReader() {
			// The Timer in StartThread calls this once, after recordTimeLength; the elapsed check
			// against timerStartTime keeps an early call from cutting the recording short.
			// Example: with a 10000 ms limit, a call at 10003 ms gives 10003 >= 10000, so running
			// is cleared.
			long endTime = System.currentTimeMillis();
			if ((endTime - timerStartTime) >= GlobalParam.recordTimeLength) {
				this.running = false;
			}
		}

		/**
		 * Start audio recoder.
		 * 
		 * @return the result
		 */
		private Result startAudioRecoder() {
			Result _result = null;
			File file = null;
			DataOutputStream dos = null;
			try {
				// Recording starts only here, after initAudioRecoders has built the AudioRecord.
				// The file gets one big-endian 16-bit value per sample, because
				// DataOutputStream.writeShort writes the high byte first.
				audioInput.startRecording();
				file = new File(GlobalParam.getAudioFileFullPath());
				dos = new DataOutputStream(new BufferedOutputStream(
						new FileOutputStream(file)));
				// Each pass first acts on MyThread's verdict in recoderOk. A value of 1 (speech
				// followed by a long enough pause) calls the static stop(), which clears running
				// so the loop ends after this pass. A value of 0 (no speech in the allowed time)
				// calls the static cancel() and leaves at once. The starting value 2 means no
				// verdict yet.
				while (running && !cancel) {
					if (running) {
						if (recoderOk == 1) {
							stop();
						}
						if (recoderOk == 0) {
							cancel();
							break;
						}
					}
					// n is capped at the room left in the current block, so a read never runs past
					// its end. Example: with a 2048-sample block and 1500 samples filled, ofs is
					// 548, so at most 548 samples are read.
					int n = inputBlockSize;
					int ofs = inputBlockSize - inputBufferIndex;
					if (n > ofs) {
						n = ofs;
					}
					// Two blocks take turns: the loop fills one while the block it just finished
					// stays with the listener as the latest data. The read into a block happens
					// while holding that block's lock.
					short which[] = inputBuffer[inputBufferWhich];
					int index = inputBufferIndex;
					synchronized (which) {
						n = audioInput.read(which, index, n);
						// Samples read after running was cleared are dropped. A negative count
						// from read is an AudioRecord error code; it ends recording with error 4,
						// which is returned rather than sent to the listener.
						if (running) {
							if (n >= 0) {
								boolean fullBlock = false;
								int newIndex = inputBufferIndex + n;
								// Once a block is full, the next read goes to the other block from
								// index 0. Only full blocks reach the file and the listener, so a
								// partly filled block left when the loop ends is never written.
								if (newIndex >= inputBlockSize) {
									inputBufferWhich = (inputBufferWhich + 1) % 2;
									inputBufferIndex = 0;
									fullBlock = true;
								} else {
									inputBufferIndex = newIndex;
								}
								if (fullBlock) {
									// newIndex equals the block size here, so the whole block is
									// written sample by sample. A write failure records error 5
									// but only leaves this inner loop, and the block is still
									// passed on.
									for (int i = 0; i < newIndex; i++) {
										try {
											dos.writeShort(which[i]);
										} catch (IOException e) {
											Log.i("DIALOG",
													"startAudioRecoder SD"
															+ e.getMessage());
											_result = ReturnErrorMessage(5,
													"Sdcard无法访问，请检查Sdcard访问权限1420",
													false);
											break;
										}
									}
									// Hands the finished block to inputListener. The listener set
									// in startRecoder stores it in date and increments
									// audioSequence, and that increment is how MyThread sees new
									// data.
									recordDone(which);
								}
							} else {
								_result = ReturnErrorMessage(4,
										"录音失败，请确认录音设备可用以及录音权限1401",
										false);
								running = false;
								break;
							}
						}
					}
				}
				// stop and close run only when the loop ends normally; any exception inside the
				// loop skips them and yields error 4 instead.
				audioInput.stop();
				dos.close();
			} catch (Exception e) {
				Log.i("DIALOG", "startAudioRecoder 1419" + e.getMessage());
				_result = ReturnErrorMessage(4, "录音失败，请确认录音设备可用以及录音权限1438",
						false);
			} finally {
				// The shared AudioRecord is released and nulled on every path, so the next
				// initAudioRecoders starts from a fresh instance.
				if (audioInput != null) {
					try {
						audioInput.release();
					} catch (Exception ex) {
						Log.i("DIALOG", "startAudioRecoder" + ex.getMessage());
					}
					audioInput = null;
				}

			}

			// A cancelled recording returns null, and ReturnResult delivers nothing for null, so
			// the listener hears neither a result nor an error.
			if (cancel) {
				if (null != file) {
					file.deleteOnExit();
				}
				return null;
			}

			// Otherwise the state moves to sending and, unless an error Result already exists, the
			// file is uploaded. The upload runs on this same thread, so StartThread waits until
			// the service answers.
			setState(STATE_SEND);
			return _result != null ? _result : getDateVoiceByWebservice();
		}

		/**
		 * Inits the audio recoders.
		 * 
		 * @param sampleFrequency
		 *            the sample frequency
		 * @param blockSize
		 *            the block size
		 * @param listener
		 *            the listener
		 * @return true, if successful
		 */
		private boolean initAudioRecoders(int sampleFrequency, int blockSize,
				OnErrorListener listener) {
			// Any AudioRecord left from an earlier session is released first. After this block
			// audioInput is always null, so the next branch always runs.
			if (audioInput != null) {
				Log.i("DIALOG", "---------audio release--------");
				audioInput.release();
				audioInput = null;
			}
			if (audioInput == null) {
				// The buffer is twice the device minimum for the requested rate with mono 16-bit
				// input, which leaves the hardware room while the loop is busy writing a block to
				// the file.
				int baseBufferSize = AudioRecord.getMinBufferSize(sampleFrequency,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT);

				int bufferSize = baseBufferSize * 2;

				try {
					audioInput = new AudioRecord(
							MediaRecorder.AudioSource.MIC, sampleFrequency,
							AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT, bufferSize);
				} catch (Exception e) {
					Log.i("DIALOG", "------initaudio-----" + e.getMessage());
					return false;
				}

				// An AudioRecord can be built without throwing and still not be initialized, for
				// example when microphone permission is missing. Returning false here makes
				// startRecoder give up before any thread starts.
				if (audioInput.getState() != AudioRecord.STATE_INITIALIZED) {
					Log.i("DIALOG", "--------failed init-------");
					return false;
				} else {
					Log.i("DIALOG", "---------successful init--------");
				}
				// Both blocks hold blockSize samples. startRecoder passes 64 * 32 = 2048, which at
				// 8000 Hz is 256 ms of audio per block.
				inputBlockSize = blockSize;
				inputBuffer = new short[2][inputBlockSize];
				inputBufferWhich = 0;
				inputBufferIndex = 0;
			}
			// The listener is stored on the outer instance, where recordDone reads it.
			inputListener = listener;
			return true;
		}

		/**
		 * Record done.
		 * 
		 * @param buffer
		 *            the buffer
		 */
		private void recordDone(short buffer[]) {
			// Runs on StartThread inside the lock of the finished block, so the read loop waits
			// until the listener returns.
			if (inputListener != null) {
				inputListener.onRecordComplete(buffer);
			}
		}
	}

	/**
	 * Set by StartThread just before recording begins; timerStopReader measures the elapsed time
	 * from it.
	 */
	private long timerStartTime;

	/** The fudge. */
	private final float MAX_16_BIT = 32768, FUDGE = 0.6f;

	/** The date. */
	private short[] date;

	/** The audio sequence. */
	private long audioSequence = 0;

	/** The audio processed. */
	private long audioProcessed = 0;

	/** The say. */
	private boolean say = false;

	/** The quit. */
	private boolean quit = false;

	/** The is said. */
	private boolean isSaid = false;

	/** The start time. */
	private long startTime = 0;

	/** The end time. */
	private long endTime = 0;

	/** The decibelconfig. */
	private double decibelconfig = 0.0;

	/** The timer. */
	private Timer timer;

	/** The is no say. */
	private boolean isNoSay = false;

	/**
	 * Start of the silence before any speech, in epoch milliseconds; 0 means no silence has been
	 * seen yet.
	 */
	private long noSayBeingTime = 0;

	/** The no say end time. */
	private long noSayEndTime = 0;

	/**
	 * Receives every full block from recordDone; startRecoder sets it through initAudioRecoders.
	 */
	private OnErrorListener inputListener = null;

	/** The recodertype. */
	private int recoderOk = 2;

	/** The speex. */
	private Speex speex;

	/** The framesize. */
	private int frameSize;

	/** The filesize. */
	private int filesize;

	/** The states. */
	public int STATE_FREE = 0, STATE_RECORDING = 1, STATE_SEND = 2,
			STATE_IDENTIFY = 3, STATE_CANCELING = 4;

	/** The Constant TYPE_ALL. */
	public int TYPE_ALL = -1;

	/** The Constant TYPE_COMMAND. */
	public int TYPE_COMMAND = 0;

	/** The Constant TYPE_NAVIGATION. */
	public int TYPE_NAVIGATION = 1;

	/** The Constant TYPE_TRAFFIC. */
	public int TYPE_TRAFFIC = 2;

	/** The Constant TYPE_STOCK. */
	public int TYPE_STOCK = 3;

	/** The Constant TYPE_WEATHER. */
	public int TYPE_WEATHER = 4;

	/** The Constant TYPE_CONFIRM. */
	public int TYPE_CONFIRM = 99;

	/**
	 * True from startRecoder until StartThread finishes or fails. cancelRecoder does anything only
	 * while this is true.
	 */
	private boolean flagStartThread = false;
	/**
	 * 设置语义识别回调接口.
	 * 
	 * @param StateChangeListener
	 *            监听语义识别状态接口
	 */
	public static void recognizeStateChange(OnStateChangeListener StateChangeListener) {
		// Static, so one state listener serves every session; a later call replaces the earlier
		// listener.
		scl = StateChangeListener;// 改变状态
	}

	/**
	 * 语义识别结果回调.
	 * 
	 * @param GetResultListener
	 *            监听语义识别结果接口
	 */
	public static void recognizeResultLoaded(OnGetResultListener GetResultListener) {
		// Static like the state listener; it gets both successful results and the errors sent with
		// needsend true.
		grl = GetResultListener;// 识别结果
	}

	/**
	 * 改变状态.
	 * 
	 * @param state
	 *            返回状态类型. 语音识别过程中的五种状态值： 0：未录音，可起始录音 1：录音中 2：语音识别中 3：语音识别完毕，返回结果中
	 * @see "4:取消录音"
	 */
	private void setState(int state) {
		// currentState changes even when no listener is told, so startRecoder's free-state check
		// always sees the latest value. Once cancel is true, listeners and the dialog hear
		// nothing.
		currentState = state;
		// In dialog mode the dialog is updated only when a state listener is set, and it is
		// updated before that listener is called.
		if (GlobalParam.dialog == 1) {
			if (scl != null && cancel == false) {
				if (mdialog != null)
					mdialog.stateChange(state);

				scl.OnStateChange(currentState);
			}
		} else {
			if (this == null) {
				Log.i("DIALOG", "ara is null");
			}
			if (this != null && scl != null && cancel == false) {
				scl.OnStateChange(currentState);
			}
		}

	}

	/**
	 * Builds the single instance and starts recording only if no session exists; a call during a
	 * session logs and returns false. startRecoder is always called with 1, which selects the
	 * Speex-compressed upload to natureAddress.
	 */
	public static boolean start(int startType) {

		boolean ret = false;
		if (ara == null) {
			ara = null;
			ara = new AudioRecoderAPI();
			// In dialog mode the dialog is built from the Context saved by initWithOrigin and
			// shown before recording starts, so initWithOrigin must have run first.
			if (GlobalParam.dialog == 1) {
				mdialog = new MyDialog(mcontext);
				mdialog.show();
				mdialog.setCanceledOnTouchOutside(false);
			}
			ret = ara.startRecoder(1);
			// On failure the instance is dropped, so the next start can try again from scratch.
			if (ret == false) {
				ara = null;
			}
		} else {
			Log.i("DIALOG", "ARA != NULL");
		}
		return ret;
	}

	/**
	 * Asks the current session to end recording normally; the audio is still uploaded. Does
	 * nothing when no session exists.
	 */
	public static void stop() {
		if (ara != null)
			ara.stopRecoder();
	}

	/**
	 * In dialog mode the session is cancelled but kept, and the dialog is told. Otherwise release
	 * drops the session altogether. Both paths set cancel, which blocks any later result or error.
	 */
	public static void cancel() {
		if (GlobalParam.dialog == 1) {
			if (ara != null)
				ara.cancelRecoder();
			if (mdialog != null) {
				mdialog.getUnspeak();
			}
		} else {
			if (ara != null)
				release();
		}

	}

	/**
	 * cancelRecoder runs before the references are cleared, so threads still holding the old
	 * instance see cancel and quit and stop by themselves. finally clears the fields again in case
	 * the call throws.
	 */
	public static void release() {
		try {
			if (ara != null) {
				ara.cancelRecoder();
			}
			ara = null;
			mdialog = null;
		} catch (Exception e) {
			Log.i("DIALOG", "release" + e.getMessage());
		} finally {
			Log.i("DIALOG", "release finally 265");
			mdialog = null;
			ara = null;
			System.gc();
		}

	}

	/**
	 * 初始化语义识别参数
	 * 
	 * @param context
	 *            应用上下文对象
	 * @param appId
	 *            应用ID
	 * @param userId
	 *            用户ID
	 * @param phoneNumber
	 *            手机号码
	 * 
	 */
	public static void initWithOrigin(Context context, String appId,
			String userId, String phoneNumber) {
		// Drops any existing session reference. The settings below are static, so this call must
		// come before start.
		ara = null;
		mcontext = context;
		// Indexes 3, 5 and 6 of setStringValue store the plain appID, userID and mobileNum.
		setStringValue(3, appId);// appID
		setStringValue(5, userId);// userID
		setStringValue(6, phoneNumber);// mobileNum
		init(context, "flag");
	}

	/**
	 * Inits the.
	 * 
	 * @param mainContext
	 *            主体接口
	 * @param recoderType
	 *            the recodertype
	 */
	private static void init(Context mainContext, String recoderType) {
		// The order matters: addresses, version, key, MAC address and device model must all be set
		// before the encryption steps below read them.
		GlobalParam.initParam(mainContext);
		setServiceAddress();
		setStringValue(4, VersionAPI.getVersion());// appVersion
		// Index 7 sets the key that every Encrypt and Decrypt call in this class uses.
		setStringValue(7, "YOUR_SERVICE_KEY");// key
		try {
			// An exception here is logged and the remaining lookups are skipped; finally still
			// makes sure mobileType is not empty.
			WifiManager wifi = (WifiManager) mainContext
					.getSystemService(Context.WIFI_SERVICE);
			setStringValue(8, String.valueOf(wifi.getConnectionInfo()
					.getMacAddress()));// macAddress
			TelephonyManager mTelephonyMgr = (TelephonyManager) mainContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			setStringValue(9, Build.MODEL);

		} catch (Exception e) {
			Log.i("DIALOG", "init" + e.getMessage());
		} finally {
			// If Build.MODEL was never stored, the type falls back to the text android.
			if (mobileType.equals(""))
				setStringValue(9, "android");
		}

		// 加密
		setStringValue(10, Encryption.Encrypt(appVersion, key));
		setStringValue(11, Encryption.Encrypt(macAddress, key));
		setStringValue(12, Encryption.Encrypt(mobileNum, key));
		setStringValue(13, Encryption.Encrypt(userID, key));
		setStringValue(14, Encryption.Encrypt(mobileType, key));
	}

	/**
	 * 配置语义识别引擎.
	 * 
	 * @param config
	 *            相关配置信息.
	 * @return true, if successful
	 */
	public static boolean setEngine(List<HashMap<Integer, Object>> config) {
		// Delegates to ConfigsAPI. startRecoder and dataEncrypt read these settings at the start
		// of each session.
		return ConfigsAPI.setEngines(config);
	}

	/**
	 * Sets the engine.
	 * 
	 * @param key
	 *            the key
	 * @param config
	 *            the config
	 * @return true, if successful
	 */
	public static boolean setEngine(int key, Object config) {
		// setEngine(int, Object) and setRecognizeParams(int, Object) both call
		// ConfigsAPI.setConfig, so a key names the same setting through either method.
		return ConfigsAPI.setConfig(key, config);
	}

	/**
	 * 获取语义识别引擎相关参数.
	 * 
	 * @return the engine
	 */
	public static List<HashMap<Integer, Object>> getEngine() {
		// Returns whatever ConfigsAPI holds; the list comes from ConfigsAPI.
		return ConfigsAPI.getEngine();
	}

	/**
	 * 获取语义识别引擎相关参数.
	 * 
	 * @param key
	 *            语义识别引擎相关参数对应的KEY.
	 * @return the engine
	 */
	public static Object getEngine(int key) {
		// Reads the same store that setEngine(int, Object) writes.
		return (Object) ConfigsAPI.getConfig(key);
	}

	/**
	 * Sets the recognize params.
	 * 
	 * @param config
	 *            the config
	 * @return true, if successful
	 */
	public static boolean setRecognizeParams(List<HashMap<Integer, Object>> config) {
		// Delegates the list form to ConfigsAPI.
		return ConfigsAPI.setRecognizeParams(config);
	}

	/**
	 * Sets the recognize params.
	 * 
	 * @param key
	 *            the key
	 * @param config
	 *            the config
	 * @return true, if successful
	 */
	public static boolean setRecognizeParams(int key, Object config) {
		// Same store as setEngine(int, Object).
		return ConfigsAPI.setConfig(key, config);
	}

	/**
	 * 获得语义识别相关参数.
	 * 
	 * @return the recognize params
	 */
	public static List<HashMap<Integer, Object>> getRecognizeParams() {
		// Delegates to ConfigsAPI.
		return ConfigsAPI.getRecognizeParams();
	}

	/**
	 * Gets the recognize params.
	 * 
	 * @param key
	 *            the key
	 * @return the recognize params
	 */
	public static Object getRecognizeParams(int key) {
		// Same lookup as getEngine(int).
		return (Object) ConfigsAPI.getConfig(key);
	}

	/**
	 * Version.
	 * 
	 * @return the string
	 */
	public static String version() {
		// Same value that init stores as appVersion before encrypting it.
		return VersionAPI.getVersion();
	}

	/**
	 * Start recoder.
	 * 
	 * @param startType
	 *            起始类型
	 * @return true, if successful
	 */
	public boolean startRecoder(int startType) {
		// A new Timer for each session; StartThread uses it once to enforce the recording length
		// limit.
		timer = new Timer();
		// Gives the dialog the static instance so it can act on the current session.
		if (mdialog != null)
			mdialog.audiorecoder = ara;
		// Only a free instance may start. start builds a new instance each time, so this mainly
		// guards repeat calls on the same object.
		if (currentState != STATE_FREE) {
			Log.i("DIALOG", "-----startRecoder state!=free-----");
			return false;
		}

		// Opens the microphone at 8000 Hz with 2048-sample blocks. The anonymous listener passes
		// each finished block to MyThread through date and audioSequence.
		if (!(recoderHelper.initAudioRecoders(8000, 64 * 32, new OnErrorListener() {
			// The counter, not the array, tells MyThread that a new block arrived, because the
			// same two arrays keep taking turns.
			public void onRecordComplete(short[] buffer) {
				synchronized (this) {
					date = buffer;
					audioSequence++;
				}
			}

			// Errors go through ReturnErrorMessage instead, so this callback does nothing.
			@Override
			public void onRecordError(RecodError error) {
			}
		}))) {
			Log.i("DIALOG", "-----startRecoder init F-----");
			return false;
		}

		// startType later picks the upload path: 1 sends Speex-compressed audio to natureAddress,
		// and any other value sends raw audio to keywordAddress.
		this.startType = startType;

		// All detection state is reset, so the session starts with no speech seen and recoderOk at
		// 2 (no verdict).
		noSayBeingTime = 0;

		noSayEndTime = 0;

		startTime = 0;

		endTime = 0;

		isNoSay = false;

		quit = false;

		isSaid = false;

		say = false;

		recoderOk = 2;

		// The threshold uses the same scale as MyThread's readings, power in dB plus 100. It is
		// read once per session, so changes during recording have no effect, and a setting that is
		// not numeric throws NumberFormatException here.
		decibelconfig = Double.valueOf(String.valueOf(ConfigsAPI.getConfig(
				ConfigsAPI.KEY_DECIBEL)));

		// StartThread records and uploads while MyThread analyses the levels; both run at once and
		// share the flags in this instance.
		startThread = new StartThread();
		startThread.start();
		flagStartThread = true;
		processThread = new MyThread();
		processThread.start();
		return true;
	}

	/**
	 * 停止录音
	 */
	public boolean stopRecoder() {
		// Only clears running and sets quit; the upload still happens when the read loop returns.
		recoderHelper.stopReader();
		return true;
	}

	/**
	 * Cancel recoder.
	 * 
	 * @return true, if successful
	 */
	public boolean cancelRecoder() {
		// Works only between startRecoder and the end of StartThread. The state goes to free
		// before cancel is set, because setState is silent once cancel is true.
		if (flagStartThread) {
			setState(STATE_FREE);
			this.cancel = true;
			this.quit = true;
		}
		return true;
	}

	/**
	 * Return result.
	 * 
	 * @param result
	 *            the result
	 */
	private void ReturnResult(Result result) {
		// The state returns to free before any result is handed over. Without a dialog the session
		// is released before OnGetResult runs, so the listener can call start again from inside
		// the callback. A null result (a cancelled session) delivers nothing.
		setState(STATE_FREE);
		if (grl != null && cancel == false) {
			if (result != null) {
				if (mdialog != null) {
					mdialog.getResult(result);
				}else{
					release();
				}

				grl.OnGetResult(result);
			}
		}
	}

	/**
	 * Return error message.
	 * 
	 * @param errorcode
	 *            the errorcode
	 * @param errormsg
	 *            the errormsg
	 * @param needsend
	 *            the needsend
	 * @return the error message
	 */
	private Result ReturnErrorMessage(int errorcode, String errormsg,
			boolean needsend) {
		// Interrupting affects StartThread only at blocking calls that respond to interrupts. The
		// field is then nulled, so a second call throws NullPointerException here, which is caught
		// and logged.
		try {
			startThread.interrupt();
			startThread = null;
		} catch (Exception ex) {
			Log.i("DIALOG", "ReturnErrorMessage" + ex.getMessage());
		}

		// Only the code goes into the Result; errormsg is logged by callers at most, never stored.
		Result result = new Result();
		result.setErrorCode(errorcode);
		// needsend is true only for errors raised before the upload stage. Other errors are
		// returned to the caller and reach the listener through ReturnResult.
		if (needsend && grl != null && cancel == false) {
			grl.OnGetResult(result);
			if(mdialog != null){
				mdialog.getResult(result);
			}
		}
		return result;
	}

	/**
	 * Confirm setState recoderOk input.
	 * 
	 * @param tempdecibel
	 *            the current decibel value
	 * @param powerDb
	 *            the power db
	 */
	public void isRecoderOk(double tempdecibel, double powerDb) {
		// Two time windows are kept. Before any speech, readings at or below the threshold open or
		// extend the silence window (noSayBeingTime to noSayEndTime). After speech, readings below
		// the threshold open or extend the pause window (startTime to endTime).
		if (!say) {
			if (tempdecibel <= decibelconfig) {
				isNoSay = true;
				if (0 == noSayBeingTime) {
					noSayBeingTime = System.currentTimeMillis();
				}
				noSayEndTime = System.currentTimeMillis();
			}
		}
		// Once any reading is above the threshold, say stays true for the rest of the session.
		if (tempdecibel > decibelconfig) {
			say = true;
		}

		// A reading exactly equal to the threshold counts as silence before speech but does not
		// extend a pause after speech.
		if (say && tempdecibel < decibelconfig) {
			isSaid = true;
			if (0 == startTime) {
				startTime = System.currentTimeMillis();
			}
			endTime = System.currentTimeMillis();
		}
		// A loud reading after a pause resets the pause window, so only an unbroken pause can end
		// recording.
		if (say && isSaid && tempdecibel > decibelconfig) {
			startTime = 0;
			endTime = 0;
		}
		// Example: with threshold 60 and pickOutTime 1000 ms, the readings 70, then 50 at t=0,
		// then 50 at t=1200 give 1200 > 1000, so recoderOk becomes 1 (stop and send). With no
		// reading above 60 for longer than identifyOutTime, recoderOk becomes 0 (cancel).
		if (say && ((endTime - startTime) > GlobalParam.pickOutTime)) {
			quit = true;
			recoderOk = 1;
		} else if (isNoSay
				&& (noSayEndTime - noSayBeingTime) > GlobalParam.identifyOutTime) {
			quit = true;
			recoderOk = 0;
		}

	}

	/**
	 * Calculate power db. 回传数据转换 算法
	 * 
	 * @param sdata
	 *            the sdata
	 * @param off
	 *            the off
	 * @param samples
	 *            the samples
	 * @return the double
	 */
	public double calculatePowerDb(short[] sdata, int off, int samples) {
		// Sums run over long values, so squaring a sample such as -32768 cannot overflow. The
		// result is the variance of the block, which means a constant offset in the signal adds
		// nothing.
		double sum = 0;
		double sqsum = 0;
		for (int i = 0; i < samples; i++) {
			final long v = sdata[off + i];
			sum += v;
			sqsum += v * v;
		}
		// Dividing by 32768 squared scales a full-scale swing to a power of 1, which is 0 dB.
		double power = (sqsum - sum * sum / samples) / samples;
		power /= MAX_16_BIT * MAX_16_BIT;

		// Example: samples alternating between +3277 and -3277 have mean 0 and variance 3277
		// squared. Scaled, that is about 0.01, so 10·log10 gives -20 and the result is -19.4;
		// MyThread adds 100, giving 80.6. A block of identical samples gives power 0 and a result
		// of negative infinity.
		return Math.log10(power) * 10 + FUDGE;
	}

	/**
	 * The Class MyThread.
	 */
	private class MyThread extends Thread {

		/**
		 * Instantiates a new my thread.
		 */
		public MyThread() {

		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			// Runs alongside StartThread and turns each new block into a level for the dialog
			// meter and for isRecoderOk.
			try {
				int datatime = 0;
				// Polls without waiting between passes until quit is set by isRecoderOk,
				// stopReader, cancelRecoder or a start failure.
				while (!quit) {
					short[] data = null;
					synchronized (this) {
						// A block is taken only when audioSequence has moved past audioProcessed.
						// If two blocks finish between passes, only the latest one is analysed.
						if (date != null && ((audioSequence > audioProcessed))) {
							// Before the first block is analysed the thread sleeps 800 ms;
							// datatime makes this happen only once per session.
							if (datatime < 1) {
								try {
									Thread.sleep(800);
									datatime++;
								} catch (Exception e) {
									Log.i("DIALOG", "MyThread" + e.getMessage());
								}
							}
							audioProcessed = audioSequence;
							data = date;
						}
					}

					if (data != null) {
						// Adding 100 moves the negative dB value onto the scale of the threshold
						// and the dialog meter.
						double powerDb = calculatePowerDb(date, 0, data.length) + 100;
						if(mdialog != null){
							Log.i("DIALOG","----DIALOG != NULL 596");
                            mdialog.getDecibel(powerDb);
						}else{
							Log.i("DIALOG","----DIALOG == NULL 601");
						}
						isRecoderOk(powerDb, decibelconfig);
					}
				}
				// Clears the last block so a reused instance does not start from stale audio.
				date = null;
				return;
			} catch (Exception ex) {
				Log.i("DIALOG", "MyThread" + ex.getMessage());
				ex.printStackTrace();
			}
		}
	}

	/** The process thread. */
	private MyThread processThread;

	/** The recoder helper. */
	private AudioRecoderHelper recoderHelper = new AudioRecoderHelper();

	/**
	 * Gets the date voice by webservice.
	 * 
	 * @return the date voice by webservice
	 */
	private Result getDateVoiceByWebservice() {
		// 语音文件名
		File file;
		Result _result = null;
		try {
			// Reads the whole PCM file that startAudioRecoder just closed.
			file = new File(GlobalParam.getAudioFileFullPath());
			if (cancel) {
				file.deleteOnExit();
				return null;
			} else {
				FileInputStream fis = new FileInputStream(file);
				byte buffer[] = null;
				try {
					// For a local file, available() gives the remaining size, so the buffer holds
					// the entire file.
					int len = fis.available() + 1;
					buffer = new byte[fis.available()];
				} catch (IOException e) {
					Log.i("DIALOG", "getDateVoiceByWebservice count"
							+ e.getMessage());
					_result = ReturnErrorMessage(5,
							"Sdcard无法访问，请检查Sdcard访问权限 758", false);
					return _result;
				}
				try {
					// Each 16-bit sample was written high byte first; swapping every pair makes it
					// low byte first, which byteArray2ShortArray expects. Example: sample 0x1234
					// is stored as 12 34 and becomes 34 12.
					int len = fis.read(buffer);
					// swap the byte order of every 16-bit sample
					for (int i = 0; i < len; i += 2) {
						if (cancel) {
							break;
						}
						byte b = buffer[i];
						buffer[i] = buffer[i + 1];
						buffer[i + 1] = b;
					}

					// Path 1 compresses with Speex; any other startType sends the raw
					// little-endian bytes.
					if (startType == 1) {
						byte[] compressedbuffer = speexCompress(buffer);
						// The file is closed and deleted before the network call, so it never
						// outlives a finished upload.
						fis.close();
						file.delete();
						if (!cancel) {
							String Base64Data = Base64
									.encode(compressedbuffer);
							_result = getDataByVoice(Base64Data);
						}
					} else {
						if (!cancel) {
							// The first 2000 bytes (1000 samples, 125 ms at 8000 Hz) are dropped
							// before sending.
							buffer = readFromRandom(buffer, buffer.length);
							fis.close();
							file.delete();
							String Base64Data = Base64.encode(buffer);
							_result = getDataByVoice(Base64Data);
						}
					}
				} catch (IOException e) {
					Log.i("DIALOG",
							"getDateVoiceByWebservice  文件操作" + e.getMessage());
					_result = ReturnErrorMessage(3, "未知错误 801", false);
				}
			}
		} catch (FileNotFoundException e) {
			Log.i("DIALOG", "getDateVoiceByWebservice  文件未找到"
					+ e.getMessage());
			_result = ReturnErrorMessage(5,
					"Sdcard无法访问，请检查Sdcard访问权限 805", false);
		}
		return _result;
	}

	/**
	 * 创建加密文件.
	 * 
	 * @param buffer
	 *            加密内容数组
	 */
	private void creatSignedFile(byte buffer[]) {
		// 定义文件名
		long currenttime = System.currentTimeMillis();
		// Writes the bytes to a file named by the current time in a fixed folder under external
		// storage, creating the folder when needed; errors are only logged.
		String currentfile = String.valueOf(currenttime) + ".pcm";
		File path = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/lantevik_voice");
		if (!path.exists()) {
			path.mkdirs();
		}
		try {
			FileOutputStream fout = new FileOutputStream(path + "/"
					+ currentfile);
			fout.write(buffer);
			fout.close();
		} catch (Exception e) {
			Log.i("DIALOG", "creatSignedFile" + e.getMessage());
		}
	}

	/**
	 * Gets the date by voice.
	 * 
	 * @param Base64Data
	 *            录音回调的Base64数据
	 * @return the data by voice
	 */
	private Result getDataByVoice(Object Base64Data) {
		Result _result;
		// Returns null at once when cancelled, before any config is read or request built.
		if (cancel == false) {
			if (startType == 1) {
				// dataEncrypt must run first: it fills adCode, longitude, latitude, language,
				// mapType and resultType, mostly in encrypted form, for the properties below.
				dataEncrypt();
				List<PropertyInfo> lstDetails = new ArrayList<PropertyInfo>();

				PropertyInfo info1 = new PropertyInfo();
				info1.setName("appID");
				info1.setValue(appID);
				lstDetails.add(info1);

				PropertyInfo info2 = new PropertyInfo();
				info2.setName("appVersion");
				info2.setValue(appVersion);
				lstDetails.add(info2);

				PropertyInfo info3 = new PropertyInfo();
				info3.setName("macID");
				info3.setValue(macAddress);
				lstDetails.add(info3);

				PropertyInfo info4 = new PropertyInfo();
				info4.setName("mobileNum");
				info4.setValue(mobileNum);
				lstDetails.add(info4);

				PropertyInfo info5 = new PropertyInfo();
				info5.setName("userID");
				info5.setValue(userID);
				lstDetails.add(info5);

				PropertyInfo info6 = new PropertyInfo();
				info6.setName("data");
				info6.setValue(Base64Data);
				lstDetails.add(info6);

				PropertyInfo info7 = new PropertyInfo();
				info7.setName("adCode");
				info7.setValue(adCode);
				lstDetails.add(info7);

				PropertyInfo info8 = new PropertyInfo();
				info8.setName("longitude");
				info8.setValue(longitude);
				lstDetails.add(info8);

				PropertyInfo info9 = new PropertyInfo();
				info9.setName("latitude");
				info9.setValue(latitude);
				lstDetails.add(info9);

				PropertyInfo info10 = new PropertyInfo();
				info10.setName("resultType");
				// resultType goes out as plain text; dataEncrypt reads it from config without
				// encrypting it.
				info10.setValue(String.valueOf(resultType));
				lstDetails.add(info10);

				PropertyInfo info11 = new PropertyInfo();
				info11.setName("language");
				info11.setValue(language);
				lstDetails.add(info11);

				PropertyInfo info12 = new PropertyInfo();
				info12.setName("mapType");
				info12.setValue(mapType);
				lstDetails.add(info12);

				PropertyInfo info13 = new PropertyInfo();
				info13.setName("mobileType");
				info13.setValue(mobileType);
				lstDetails.add(info13);

				// Maps response element names to classes, so ksoap2 builds GetResultByADCodeResult
				// and VoiceResult objects instead of generic SoapObjects. getSoapObjectNew rejects
				// an empty map.
				Map<String, Class> clazzs = new HashMap<String, Class>();
				clazzs.put("GetResultByADCodeResponse",
						GetResultByADCodeResult.GETRESULTBYADCODERESULT);
				clazzs.put("GetResultByADCodeResult",
						VoiceResult.VOICERESULT_CLASS);

				// The SOAP action is the namespace followed by the method name.
				_result = getSoapObjectNew(natureAddress,
						"http://tempuri.org/", "GetResultByADCode",
						lstDetails, clazzs);
			} else {
				// dataEncrypt does not run on this path, so resultType is read here; getVoiceData
				// uses it to shape the text.
				resultType = Integer.valueOf(String.valueOf(ConfigsAPI
						.getConfig(ConfigsAPI.KEY_RESULT_TYPE)));
				List<PropertyInfo> lstDetails = new ArrayList<PropertyInfo>();

				// The keyword service takes only the audio and startType.
				PropertyInfo info1 = new PropertyInfo();
				info1.setName("pBuffer");
				info1.setValue(Base64Data);
				lstDetails.add(info1);

				PropertyInfo info2 = new PropertyInfo();
				info2.setName("nType");
				info2.setValue(startType);
				lstDetails.add(info2);

				_result = getSoapObject(keywordAddress, "http://tempuri.org/",
						"RecognitionWeb", lstDetails);
			}

		} else {
			_result = null;
		}

		return _result;
	}

	/**
	 * @param url
	 * @param nameSpace
	 * @param methodname
	 * @param listPropertyInfo
	 * @param clazzs
	 *            Map<String,Class> , e.g.
	 *            Map<"GetResultByADCodeResponse",GetResultByADCodeResult.Class> ,
	 *            Map<"GetResultByADCodeResult",VoiceResult.Class>,
	 *            
	 * @return 语音识别结果
	 */
	private Result getSoapObjectNew(String url, String nameSpace,
			String methodname, List<PropertyInfo> listPropertyInfo,
			Map<String, Class> clazzs) {
		Result _result = null;
		// A cancelled session returns null, which ReturnResult ignores.
		if (cancel) {
			return null;
		}
		_result = new Result();
		SoapObject request = null;
		// SOAP 1.1 with dotNet set, so ksoap2 writes the parameters in the form an ASP.NET service
		// expects.
		String SOAP_ACTION = nameSpace + methodname;
		try {
			request = new SoapObject(nameSpace, methodname);
			if (listPropertyInfo != null && listPropertyInfo.size() > 0) {
				for (PropertyInfo info : listPropertyInfo) {
					request.addProperty(info);
				}
			}

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			LantevikHttpTransportSE ht = new LantevikHttpTransportSE(url);
			// The exception is caught by the outer catch and becomes error 1.
			if(clazzs == null || clazzs.isEmpty()){
				throw new RuntimeException(">>>>>>>>>>>> clazzs is null !");
			}
			
			// Each mapping is registered under the request namespace, so the response elements
			// must use that same namespace.
			Set<Entry<String,Class> >set = clazzs.entrySet();
            for (Iterator<Entry<String, Class>> it = set.iterator();it.hasNext();)
            {
                Entry<String, Class> entry = it.next();
                String s = entry.getKey();
                Class c = (Class) entry.getValue();
				envelope.addMapping(nameSpace, s, c);
            }

			try {
				// Cancel is checked again just before the blocking call.
				if (cancel) {
					return null;
				}
				ht.call(SOAP_ACTION, envelope);
				Object obj = envelope.bodyIn;
				if (obj != null) {
					// bodyIn must be a GetResultByADCodeResult; any other type throws
					// ClassCastException, which the outer catch turns into error 1.
					GetResultByADCodeResult soapobject = (GetResultByADCodeResult) envelope.bodyIn;

					VoiceResult vr = soapobject.get(0);
					// The status code and the result are decrypted with the same key used to
					// encrypt the request. A status of 0 means success; any other status, or an
					// empty parsed result, gives error 2.
					int statuscode = Integer.valueOf((Encryption.Decrypt(
							vr.getStatusCode(), key)));

					if (statuscode == 0) {
						String tempresult = getStringVoiceData(Encryption
								.Decrypt(vr.getResult(), key));
						if (tempresult != null
								&& tempresult.equals("") == false) {
							_result.setErrorCode(0);
							_result.setTheRestlt(tempresult);
						} else {
							Log.i("DIALOG",
									"RESULT == NULL errorMessage 2");
							_result = ReturnErrorMessage(2,
									"语音识别失败，未找到匹配信息 1033", false);

						}
					} else {
						Log.i("DIALOG",
								"statusCode" + statuscode + "RESULT"
										+ vr.getResult()
										+ "errorMessage 2");
						_result = ReturnErrorMessage(2,
								"语音识别失败，未找到匹配信息 1045", false);
					}

				} else {
					Log.i("DIALOG", "networkError errorMessage 1");
					_result = ReturnErrorMessage(1,
							"网络错误,请检查网络是否可用以及网络访问权限1050", false);
				}
			} catch (IOException exception) {
				Log.i("DIALOG", "networkError errorMessage 网络连接超时"
						+ exception.getMessage());
				_result = ReturnErrorMessage(1,
						"网络连接超时,请检查网络是否可用以及网络访问权限1058 ", false);
			}
		} catch (Exception ex) {
			Log.i("DIALOG", "networkError errorMessage 1"
					+ ex.getMessage());
			_result = ReturnErrorMessage(1,
					"网络错误，请检查网络是否可用以及网络访问权限1063", false);
		}

		// A cancel that arrives during the call discards whatever was built.
		if (cancel) {
			return null;
		}

		return _result;
	}

	/**
	 * Gets the voice data.
	 * 
	 * @param tempresult
	 *            the tempresult
	 * @return the voice data
	 */
	private String getVoiceData(String tempresult) {
		// The text holds records separated by semicolons, each with fields separated by commas.
		// Example with resultType 0: a,1;b,2 gives src with w=a and m=1, plus res with two entries
		// (name a, m 1 and name b, m 2) whose address and coordinate fields are empty strings.
		String mresult = "";
		String _result = "";
		String[] words = tempresult.split(";");
		if (resultType == 0) {
			String[] str = null;
			List<JSONObject> jsonlist = new ArrayList<JSONObject>();
			str = words[0].split(",");
			// src
			JSONObject srcjson = new JSONObject();
			try {
				srcjson.put("w", str[0]);
				srcjson.put("m", str[1]);
			} catch (JSONException e1) {
				Log.i("DIALOG", "getVoiceData JSON 1074" + e1.getMessage());
				e1.printStackTrace();
			}

			_result = "\"src\":[" + srcjson.toString() + "]";

			// res
			for (int i = 0; i < words.length; i++) {
				// Records whose second field is empty are skipped. A record with no second field
				// throws ArrayIndexOutOfBoundsException, which getSoapObject turns into error 1.
				str = null;
				str = words[i].split(",");
				if (str[1] != null && str[1].equals("") == false) {
					JSONObject recordjson = new JSONObject();

					try {
						recordjson.put("name", str[0]);
						recordjson.put("m", str[1]);
						recordjson.put("addr", "");
						recordjson.put("town", "");
						recordjson.put("tel", "");
						recordjson.put("lon", "");
						recordjson.put("lat", "");
					} catch (JSONException e) {
						Log.i("DIALOG", "getVoiceData JSON 1090"
								+ e.getMessage());
						e.printStackTrace();
					}
					jsonlist.add(recordjson);
				}
			}
			_result = _result + "," + "\"res\":" + jsonlist.toString();
			mresult = "{" + _result + "}";
		} else {
			// For any resultType other than 0, only the first record becomes src and there is no
			// res list.
			String[] str = null;
			str = words[0].split(",");
			JSONObject srcjson = new JSONObject();

			try {
				srcjson.put("w", str[0]);
				srcjson.put("m", str[1]);
			} catch (JSONException e) {
				Log.i("DIALOG", "getVoiceData JSON 1" + e.getMessage());
				e.printStackTrace();
			}
			_result = "\"src\":[" + srcjson.toString() + "]";
			mresult = "{" + _result + "}";
		}
		return mresult;
	}

	/**
	 * Gets the string voice data.
	 * 
	 * @param tempresult
	 *            the tempresult
	 * @return the voice data
	 */
	private String getStringVoiceData(String tempresult) {
		// Fields sit one place later than in getVoiceData: field 0 is ignored, 1 is the word and 2
		// is m. With resultType 0, fields 3 to 7 fill addr, town, tel, lon and lat. Any other
		// resultType or startType returns an empty string, which getSoapObjectNew reports as error
		// 2.
		String mresult = "";
		String _result = "";
		String[] words = tempresult.split(";");
		if (resultType == 0 && startType == 1) {
			String[] str = null;
			List<JSONObject> jsonlist = new ArrayList<JSONObject>();
			str = words[0].split(",");
			// src
			JSONObject srcjson = new JSONObject();
			try {
				srcjson.put("w", str[1]);
				srcjson.put("m", str[2]);
			} catch (JSONException e1) {
				Log.i("DIALOG", "getVoiceData JSON 1" + e1.getMessage());
				e1.printStackTrace();
			}

			_result = "\"src\":[" + srcjson.toString() + "]";

			// res
			for (int i = 0; i < words.length; i++) {
				str = null;
				str = words[i].split(",");
				if (str[1] != null && str[1].equals("") == false) {
					JSONObject recordjson = new JSONObject();

					try {
						recordjson.put("name", str[1]);
						recordjson.put("m", str[2]);
						recordjson.put("addr", str[3]);
						recordjson.put("town", str[4]);
						recordjson.put("tel", str[5]);
						recordjson.put("lon", str[6]);
						recordjson.put("lat", str[7]);
					} catch (JSONException e) {
						Log.i("DIALOG", "getStringVoiceData 1150"
								+ e.getMessage());
						e.printStackTrace();
					}
					jsonlist.add(recordjson);
				}
			}
			_result = _result + "," + "\"res\":" + jsonlist.toString();
			mresult = "{" + _result + "}";
		} else if (resultType == 1 && startType == 1) {
			String[] str = null;
			str = words[0].split(",");
			JSONObject srcjson = new JSONObject();

			try {
				srcjson.put("w", str[1]);
				srcjson.put("m", str[2]);
			} catch (JSONException e) {
				Log.i("DIALOG", "getStringVoiceData 1168" + e.getMessage());
				e.printStackTrace();
			}
			_result = "\"src\":[" + srcjson.toString() + "]";
			mresult = "{" + _result + "}";
		}
		return mresult;
	}

	/**
	 * Gets the soap object.
	 * 
	 * @param url
	 *            the url
	 * @param nameSpace
	 *            the name space
	 * @param methodname
	 *            the methodname
	 * @param listPropertyInfo
	 *            the list property info
	 * @return 语音识别结果
	 */
	private Result getSoapObject(String url, String nameSpace,
			String methodname, List<PropertyInfo> listPropertyInfo) {
		// Like getSoapObjectNew but with no class mapping: the answer is read as a generic
		// SoapObject property and parsed by getVoiceData.
		Result _result = null;

		if (cancel) {
			return null;
		}
		_result = new Result();
		SoapObject request = null;
		String SOAP_ACTION = nameSpace + methodname;
		try {
			request = new SoapObject(nameSpace, methodname);
			if (listPropertyInfo != null && listPropertyInfo.size() > 0) {
				for (PropertyInfo info : listPropertyInfo) {
					request.addProperty(info);
				}
			}

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.bodyOut = request;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			LantevikHttpTransportSE ht = new LantevikHttpTransportSE(url);
			ht.debug = true;

			try {
				if (cancel) {
					return null;
				}
				ht.call(SOAP_ACTION, envelope);
				// A null response is treated as a network error (code 1), not as a failed match.
				Object obj = envelope.getResponse();
				if (obj != null) {

					// The text anyType{} marks an empty result element and leads to error 2;
					// anything else is parsed into JSON text.
					SoapObject soapobject = (SoapObject) envelope.bodyIn;
					VoiceData vd = new VoiceData();
					vd.setData(soapobject.getProperty("RecognitionWebResult")
							.toString());

					if ((vd.equals("") && vd == null)
							|| vd.getData().equalsIgnoreCase("anyType{}")) {
						_result = ReturnErrorMessage(2,
								"语音识别失败，未找到匹配信息1232", false);
					} else {
						_result.setErrorCode(0);
						String tempresult = getVoiceData(soapobject
								.getProperty("RecognitionWebResult").toString());
						_result.setTheRestlt(tempresult);
					}

				} else {
					_result = ReturnErrorMessage(1,
							"网络错误,请检查网络是否可用以及网络访问权限1235", false);
				}
			} catch (IOException exception) {
				Log.i("DIALOG", "getSoapObject 1228" + exception.getMessage());
				_result = ReturnErrorMessage(1,
						"网络连接超时，请检查网络是否可用以及网络访问权限1241", false);
			}
		} catch (Exception ex) {
			Log.i("DIALOG", "getSoapObject 1233" + ex.getMessage());
			_result = ReturnErrorMessage(1,
					"网络错误，请检查网络是否可用以及网络访问权限1246", false);
		}
		// A cancel during the call discards the result, so no error reaches the listener.
		if (cancel) {
			return null;
		}
		return _result;
	}

	/** The start type. */
	public int startType = -1;

	/** The result type. */
	private int resultType = -1;

	/** The ad code. */
	private String adCode = "";

	/** The longitude. */
	private String longitude = "";

	/** The latitude. */
	private String latitude = "";

	/** The map type. */
	private int mapType = -1;

	/** The language. */
	private String language = "";

	/** The current state. */
	private int currentState = STATE_FREE;

	/** The biasrange. */
	private float[] biasrange = null;

	/** The input block size. */
	private int inputBlockSize = 256;

	/** The start thread. */
	private StartThread startThread;

	/** The quit voice. */
	public boolean cancel = false;

	/**
	 * The Class StartThread.
	 */
	private class StartThread extends Thread {

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			// Runs the whole session on this thread: file setup, recording, upload and delivery of
			// the result.
			super.run();
			// InitAudioRecoder reports its own failures, so a false return needs no further error
			// here.
			boolean flag = recoderHelper.InitAudioRecoder();
			try {
				// A cancel that arrives before setup finishes skips recording entirely.
				if (flag && (cancel == false)) {
					setState(STATE_RECORDING);
					timerStartTime = System.currentTimeMillis();
					// One-shot task after recordTimeLength milliseconds caps the recording length
					// even if no pause is ever detected.
					timer.schedule(new TimerTask() {

						@Override
						public void run() {

							recoderHelper.timerStopReader();
						}
					}, GlobalParam.recordTimeLength);
					// Blocks through recording and upload, then resets cancel and flagStartThread
					// so the instance is ready again.
					ReturnResult(recoderHelper.startAudioRecoder());
					Log.i("END", "cancel=" + cancel);
					cancel = false;
					flagStartThread = false;
				} else {
					// On setup failure or early cancel the static reference is dropped, so the
					// next start builds a new session.
					if (ara != null) {
						ara = null;
					}
				}
			} catch (Exception ex) {
				// Any exception, including one from the upload code, is sent to the listener with
				// code 3; quit also stops MyThread.
				Log.i("DIALOG", "START" + ex.getMessage());
				currentState = STATE_FREE;
				ReturnErrorMessage(3, ex.getMessage(), true);
				cancel = false;
				flagStartThread = false;
				quit = true;
			}
		}
	}

	/**
	 * Data encrypt.
	 */
	private void dataEncrypt() {
		// KEY_POI_LOCATION is comma-separated text whose third field is the adCode; longitude and
		// latitude are always sent empty. Fewer than three fields throws
		// ArrayIndexOutOfBoundsException, which StartThread reports as code 3.
		latitude = "";
		longitude = "";
		String result = String.valueOf(ConfigsAPI
				.getConfig(ConfigsAPI.KEY_POI_LOCATION));
		String[] strLocation = result.split(",");
		adCode = strLocation[2];
		language = String.valueOf(ConfigsAPI
				.getConfig(ConfigsAPI.KEY_LANGTYPE));
		mapType = Integer.valueOf(String.valueOf(ConfigsAPI
				.getConfig(ConfigsAPI.KEY_MAPTYPE)));
		adCode = Encryption.Encrypt(adCode, key);
		longitude = Encryption.Encrypt(longitude, key);
		latitude = Encryption.Encrypt(latitude, key);
		language = Encryption.Encrypt(language, key);
		// mapType is encrypted and then parsed back as an integer, so Encrypt must return digits
		// for it or this throws.
		mapType = Integer
				.valueOf(Encryption.Encrypt(String.valueOf(mapType), key));
		// resultType is read last and kept plain; getStringVoiceData uses it to choose the output
		// shape.
		resultType = Integer.valueOf(String.valueOf(ConfigsAPI.getConfig(
				ConfigsAPI.KEY_RESULT_TYPE)));
	}

	/**
	 * 写本地日志.
	 * 
	 * @param loginfo
	 *            日志内容
	 */
	private void WriteLog(String loginfo) {
		// Appends text to a fixed file on external storage; IO errors are only printed.
		FileWriter filerWriter;
		try {
			File afile = new File("//sdcard//log.txt");
			filerWriter = new FileWriter("//sdcard//log.txt", true);
			filerWriter.write(new String(loginfo));
			filerWriter.close();
		} catch (IOException e) {
			e.printStackTrace();

		}

	}

	/**
	 * Sets the string value.
	 * 
	 * @param index
	 *            which value to set
	 * @param value
	 *            the value
	 */
	static void setStringValue(int index, String value) {
		// Index table: 1 keywordAddress, 2 natureAddress, 3 appID, 4 and 10 appVersion, 5 and 13
		// userID, 6 and 12 mobileNum, 7 key, 8 and 11 macAddress, 9 and 14 mobileType. Any other
		// index is ignored.
		switch (index) {
		case 1:
			keywordAddress = null;
			keywordAddress = value;
			break;
		case 2:
			natureAddress = null;
			natureAddress = value;
			break;
		case 3:
			appID = null;
			appID = value;
			break;
		case 4:
			appVersion = null;
			appVersion = value;
			break;
		case 5:
			userID = null;
			userID = value;
			break;
		case 6:
			mobileNum = null;
			mobileNum = value;
			break;
		case 7:
			key = null;
			key = value;
			break;
		case 8:
			macAddress = null;
			macAddress = value;
			break;
		case 9:
			mobileType = null;
			mobileType = value;
			break;
		case 10:
			appVersion = null;
			appVersion = value;
			break;
		case 11:
			macAddress = null;
			macAddress = value;
			break;
		case 12:
			mobileNum = null;
			mobileNum = value;
			break;
		case 13:
			userID = null;
			userID = value;
			break;
		case 14:
			mobileType = null;
			mobileType = value;
			break;
		}
	}

	/**
	 * Sets the service addresses.
	 */
	private static void setServiceAddress() {
		// Reads an optional text file in the external storage root. Each non-empty line holds two
		// comma-separated hosts, one for the keyword address and one for the natural-language
		// address, and the last such line wins. A missing file or any error sets both default
		// addresses.
		File path = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/carvpvoice.txt");
		try {
			if (path != null && path.exists()) {
				try {
					InputStreamReader inputreader = new InputStreamReader(
							new FileInputStream(path), "UTF-8");
					BufferedReader buffreader = new BufferedReader(inputreader);
					String stp = "";
					while ((stp = buffreader.readLine()) != null) {
						if (stp != null && stp.equals("") == false) {
							// A line without a comma makes words[1] throw; the catch below then
							// resets both addresses to their defaults.
							String[] words = stp.split(",");
							if (words[0] == null
									|| words[0].equals("") == true) {
								stp = "http://keyword.voice-service.example/RecognitionService.asmx";
								setStringValue(1, stp);
							} else {
								// The host is trimmed and wrapped in the http scheme with a fixed
								// service path; an empty host falls back to the default address.
								stp = "http://" + words[0].trim()
										+ "/RecognitionService.asmx";
								setStringValue(1, stp);
							}
							if (words[1] == null
									|| words[1].equals("") == true) {
								stp = "http://nature.voice-service.example/CYVoiceService.asmx";
								setStringValue(2, stp);
							} else {
								stp = "http://" + words[1].trim()
										+ "/CYVoiceService.asmx";
								setStringValue(2, stp);
							}
						}
					}
					buffreader.close();
					inputreader.close();
				} catch (Exception e) {
					setStringValue(1,
							"http://keyword.voice-service.example/RecognitionService.asmx");
					setStringValue(2,
							"http://nature.voice-service.example/CYVoiceService.asmx");
				}
			} else {
				setStringValue(1,
						"http://keyword.voice-service.example/RecognitionService.asmx");
				setStringValue(2, "http://nature.voice-service.example/CYVoiceService.asmx");
			}
		} catch (Exception e) {
			setStringValue(1,
					"http://keyword.voice-service.example/RecognitionService.asmx");
			setStringValue(2, "http://nature.voice-service.example/CYVoiceService.asmx");
		}
	}

	/**
	 * Read from random.
	 * 
	 * @param buffer
	 *            the buffer
	 * @param i
	 *            the i
	 * @return the byte[]
	 */
	private byte[] readFromRandom(byte[] buffer, int i) {
		// Drops the first 2000 bytes. Example: 10000 bytes in gives 8000 bytes copied from offset
		// 2000. Input shorter than 2000 bytes comes back unchanged.
		byte[] by = null;
		int ofs = 2000;
		if (i < ofs) {
			return buffer;
		} else {
			by = new byte[i - ofs];
			System.arraycopy(buffer, ofs, by, 0, by.length);

		}
		return by;
	}

	/**
	 * Short array2 byte array.
	 * 
	 * @param data
	 *            the data
	 * @param items
	 *            the items
	 * @return the byte[]
	 */
	@SuppressWarnings("unused")
	private byte[] shortArray2ByteArray(short[] data, int items) {
		// Output is big-endian, two bytes per sample. Example: 0x1234 becomes 12 34.
		byte[] bytes = new byte[items * 2];
		int offset = 0;
		for (int i = 0; i < items; i++) {
			System
					.arraycopy(shortToByteArray(data[i]), 0, bytes, offset,
							2);
			offset += 2;
		}

		return bytes;
	}

	/**
	 * 将short转换成byte[].
	 * 
	 * @param value
	 *            需要转换的short类型变量
	 * @return 转换成的byte[]对象
	 */
	private byte[] shortToByteArray(short value) {

		// j=0 uses a shift of 8 and takes the high byte; j=1 uses a shift of 0 and takes the low
		// byte. Example: -2 (0xFFFE) gives FF FE, since masking with 0xFF removes the sign bits
		// that widening adds.
		byte[] bytes = new byte[2];

		for (int j = 0; j < bytes.length; j++) {

			int offset = (bytes.length - 1 - j) * 8;

			bytes[j] = (byte) ((value >>> offset) & 0xFF);

		}

		return bytes;

	}

	/**
	 * Byte array2 short array.将byte[]转换成short[].
	 * 
	 * @param data
	 *            the data byte[]需要转换的原数组
	 * @param items
	 *            data的长度
	 * @return 转换成的short[]对象
	 */
	private short[] byteArray2ShortArray(byte[] data, int items) {
		// Reads each pair low byte first: bytes 34 12 give 0x1234. Only the first items entries
		// are filled; speexCompress encodes only that many samples.
		short[] retVal = new short[items * 2];
		for (int i = 0; i < items; i++) {
			retVal[i] = (short) ((data[i * 2] & 0xff) | (data[i * 2 + 1] & 0xff) << 8);
		}
		return retVal;
	}

	/**
	 * Speex compress.
	 * 
	 * @param uncompress
	 *            the uncompress
	 * @return the byte[]
	 */
	private byte[] speexCompress(byte[] uncompress) {

		// The Speex path also drops the first 2000 bytes before encoding.
		byte[] temp = readFromRandom(uncompress, uncompress.length);

		// Encoded frames are written to a temporary file named by the current time, then read back
		// and deleted.
		String filename = String.valueOf(System.currentTimeMillis());
		byte[] naturecompressbytes = null;

		File srcfile = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/"
				+ filename + ".aac");

		try {
			speex = new Speex();
			speex.init();
			FileOutputStream fos = new FileOutputStream(srcfile);

			frameSize = speex.getEncFrameSize();

			short[] encoded = null;

			// The byte count halved is the sample count, so an odd trailing byte would be left
			// out.
			encoded = byteArray2ShortArray(temp, (temp.length / 2));// 相除得到short长度

			byte[] encode = new byte[frameSize * 2];
			filesize = temp.length / 2;
			int offset = 0;
			// Example: with a frame size of 160 and 500 samples, frames start at 0, 160 and 320.
			// At offset 480 only 20 samples remain, which is not more than 160, so the loop exits
			// and a final call encodes those 20.
			if (filesize > frameSize) {
				while ((filesize - offset) > frameSize) {
					int getsize = speex.encode(encoded, offset, encode,
							frameSize);
					fos.write(encode, 0, getsize);
					offset += frameSize;
				}
				// 数据最后一帧
				int getsize = speex.encode(encoded, offset, encode, (filesize - offset));
				fos.write(encode, 0, getsize);
			} else {

				int getsize = speex.encode(encoded, offset, encode, filesize);
				fos.write(encode, 0, getsize);

			}
			fos.close();
			speex.close();

		} catch (Exception ex) {
			// On an error the temporary file may be partial or missing; the read below then
			// returns what exists or leaves the result null.
			Log.i("DIALOG", "speexCompress 1752" + ex.getMessage());
		}

		try {
			FileInputStream fis2 = new FileInputStream(srcfile);

			try {
				// The returned bytes are the encoded frames placed one after another, with no
				// length marks between them.
				byte bytes[] = new byte[fis2.available()];
				naturecompressbytes = bytes;
				fis2.read(bytes);
				fis2.close();
				srcfile.delete();
			} catch (IOException ex) {
				Log.i("DIALOG", "speexCompress  1799" + ex.getMessage());
			}

		} catch (Exception ex) {
			Log.i("DIALOG", "speexCompress 1803" + ex.getMessage());
		}

		// Null when the temporary file could not be read back.
		return naturecompressbytes;
	}

}
