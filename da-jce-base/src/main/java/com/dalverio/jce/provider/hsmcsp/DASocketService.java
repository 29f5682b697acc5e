/*
 * Keeps a pool of TCP connections (port 6006) to the remote devices listed in ~/dtcrypt.ini, logs
 * each one in with the configured password, and carries request/response packets over them. The
 * static block reads ConnectCount and SserverIpAddresses, sizes the shared [device][socket] arrays
 * held in DAJCE, and then DASS_Init connects every socket. Each socket has a fair one-permit
 * semaphore that a caller holds for a whole send/receive pair, and HsmFlage records per device
 * either 0 (usable) or the time of its last failure. DASS_Transport and DASS_TransportFile retry
 * or repair failed devices after 5 s. The SM3 instance methods must run in the order SM3_Select,
 * DASS_SM3_Transport, DASS_Release_Select.
 */
package com.dalverio.jce.provider.hsmcsp;

import com.dalverio.jce.provider.DAJCE;
import com.dalverio.jce.provider.util.Util;
import com.dalverio.jce.util.encoder.Base64;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Semaphore;

public class DASocketService {

  /**
   * Static initializers run in textual order, so these arrays first take the default sizes; the
   * static block below sizes them again once DAJCE.DEVICENUM and DAJCE.SOCKETNUM are read.
   */
  private static Semaphore[][] socketSemaphore = new Semaphore[DAJCE.DEVICENUM][DAJCE.SOCKETNUM];
  /**
   * One fair permit per device; a transport that gets it with tryAcquire repairs that device's
   * sockets, so only one thread maintains a device at a time.
   */
  private static Semaphore[] deviceSemaphore = new Semaphore[DAJCE.DEVICENUM];
  /**
   * Repair attempts per socket since the last successful login; DASS_Repair and DASS_Init reset it
   * to 0.
   */
  private static int[][] repairTimes = new int[DAJCE.DEVICENUM][DAJCE.SOCKETNUM];

  private static long[][] disTime = new long[DAJCE.DEVICENUM][DAJCE.SOCKETNUM];
  /**
   * Per device: 0 means usable, otherwise the System.currentTimeMillis() of the latest failure.
   * Transports skip such a device for 5000 ms and then try to repair it.
   */
  private static long[] HsmFlage = new long[DAJCE.DEVICENUM];

  private static int setSemaphore = 0;                      //信号量获取计数，用于调试输出
  private static int relSemaphore = 0;                      //信号量释放计数，用于调试输出
  private static int setRepSemaphore = 0;                      //维护时信号量获取计数，用于调试输出
  private static int relRepSemaphore = 0;                      //维护时信号量释放计数，用于调试输出


  static {
    // 返回SocketNum值
    String socketnum = DASS_ReadConfig("ConnectCount");
    // A missing ConnectCount entry gives 5 connections per device.
    if (socketnum == null) {
      DAJCE.SOCKETNUM = 5;
    } else {
      // A non-numeric value makes parseInt throw here, which fails class initialization.
      DAJCE.SOCKETNUM = Integer.parseInt(socketnum);
      // Values above 200 or below 0 fall back to 5; 0 itself is accepted.
      if (DAJCE.SOCKETNUM > 200 || DAJCE.SOCKETNUM < 0) {
        DAJCE.SOCKETNUM = 5;
      }
    }

    String[] IPAddress = DASS_ReadIPConfig("SserverIpAddresses");
    // The device count is the number of non-empty comma-separated addresses; if the file or key is
    // missing, DASS_ReadIPConfig returns null and this line throws NullPointerException during
    // class initialization.
    DAJCE.DEVICENUM = IPAddress.length;
    socketSemaphore = new Semaphore[DAJCE.DEVICENUM][DAJCE.SOCKETNUM];
    deviceSemaphore = new Semaphore[DAJCE.DEVICENUM];
    repairTimes = new int[DAJCE.DEVICENUM][DAJCE.SOCKETNUM];
    disTime = new long[DAJCE.DEVICENUM][DAJCE.SOCKETNUM];
    HsmFlage = new long[DAJCE.DEVICENUM];
    // The socket and stream arrays live in DAJCE and are shared by every method here, always
    // indexed [device][socket].
    DAJCE.DAJCE_Socket = new Socket[DAJCE.DEVICENUM][DAJCE.SOCKETNUM];
    DAJCE.DAJCE_InputStreams = new InputStream[DAJCE.DEVICENUM][DAJCE.SOCKETNUM];
    DAJCE.DAJCE_OutputStreams = new OutputStream[DAJCE.DEVICENUM][DAJCE.SOCKETNUM];
    // Must run after the arrays are resized, because it fills the semaphore, socket and stream
    // slots it finds.
    DASS_Init();
  }

// 读取配置文件信息
  private static String DASS_ReadConfig(String Item) {
    // Reads the first 800 bytes of ~/dtcrypt.ini. It finds the first occurrence of Item, skips the
    // name plus three more characters, and returns the text up to the next ';'. For example
    // "ConnectCount = 8;" yields "8". It returns null when the name is absent or anything throws,
    // such as a missing file or no ';' after the name.
    Util.Debug_Message("DASocketService.DASS_ReadConfig().\r\n");
    try {

      String path = System.getProperty("user.home");
      Util.Debug_Message("the path of user home is :" + path);

      FileInputStream conf = new FileInputStream(path + "/dtcrypt.ini");
      byte[] readData = new byte[800];
      // A single read; entries beyond the first 800 bytes are never seen.
      conf.read(readData);
      conf.close();
      String confData = new String(readData);
      int index = confData.indexOf(Item);
      if (index < 0) {
        return null;
      }
      index += Item.length();
      //查找下一个位置
      int semicolon = confData.indexOf(";", index);
      // The three skipped characters are the separator after the name, so the value length is
      // semicolon - index - 3.
      byte[] content = new byte[semicolon - index - 3];
      System.arraycopy(readData, index + 3, content, 0, content.length);

      return new String(content);
    } catch (Exception e) {
      Util.Debug_Message("----->> DASocketService.DASS_ReadConfig() => Error! " + e.getMessage() + "\r\n");
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Connects socket num of device devicenum with a 20 s connect timeout and stores the socket and
   * its streams in the DAJCE arrays. It returns 0 on success, and also when the address entry is
   * null and no connect is made. Any exception gives 1, so callers must check the result.
   */
  private static int DASS_Create(int num, int devicenum) throws Exception {
    long time2 = 0;
    long time1 = 0;
    Util.Debug_Message("DASocketService.DASS_Create() => SocketNum: " + num + " & Devicenum:" + devicenum + ".\r\n");
    try {
      // Re-reads the address list from the file on every call instead of caching it.
      String[] serverIP = DASS_ReadIPConfig("SserverIpAddresses");
      Util.Debug_Message("DASocketService.DASS_Create() => Server_IP : " + serverIP[devicenum] + "\r\n");
      Util.Debug_Message("DASocketService.DASS_Create() => devicenum : " + devicenum + "\r\n");
      Util.Debug_Message("DASocketService.DASS_Create() => num : " + num + "\r\n");
      if (serverIP[devicenum] != null) {
        // On a 1.5.0 runtime the socket is built with Proxy.NO_PROXY so that JVM proxy settings
        // are bypassed.
        if (System.getProperty("java.version", "").startsWith("1.5.0")) {
          time1 = System.currentTimeMillis();
          DAJCE.DAJCE_Socket[devicenum][num] = new Socket(Proxy.NO_PROXY);
          DAJCE.DAJCE_Socket[devicenum][num].connect(new InetSocketAddress(serverIP[devicenum], 6006), 20000);

        } else {
          time1 = System.currentTimeMillis();
          DAJCE.DAJCE_Socket[devicenum][num] = new Socket();
          DAJCE.DAJCE_Socket[devicenum][num].connect(new InetSocketAddress(serverIP[devicenum], 6006), 20000);

        }

        DAJCE.DAJCE_InputStreams[devicenum][num] = DAJCE.DAJCE_Socket[devicenum][num].getInputStream();
        DAJCE.DAJCE_OutputStreams[devicenum][num] = DAJCE.DAJCE_Socket[devicenum][num].getOutputStream();

      }
      return 0;
    } catch (Exception e) {

      time2 = System.currentTimeMillis();
      Util.Debug_Message("DASocketService.DASS_Create() => Version is : " + System.getProperty("java.version", "") + " time is " + ":  " + (time2 - time1) + "ms\r\n");
      Util.Debug_Message("----->> DASocketService.DASS_Create() => Error! " + num + "," + devicenum + e.getMessage() + "\r\n");
      return 1;
    }
  }

//发送给加密机数据
  private static void DASS_Send(byte[] sendData, int num, int devicenum) throws IOException, GeneralException {
    Util.Debug_Message("DASocketService.DASS_Send() => SocketNum: " + num + " Devicenum:" + devicenum + " Length : " + sendData.length + ".\r\n");
    try {
      DAJCE.DAJCE_OutputStreams[devicenum][num].write(sendData);
      DAJCE.DAJCE_OutputStreams[devicenum][num].flush();
    } catch (Exception e) {
      Util.Debug_Message("----->> DASocketService.DASS_Send() => Error! " + e.getMessage() + "\r\n");
      //休息500ms 修复一下
      try {
        Thread.sleep(500);
        DASS_Repair(num, devicenum);
        DAJCE.DAJCE_OutputStreams[devicenum][num].write(sendData);
        DAJCE.DAJCE_OutputStreams[devicenum][num].flush();
      } catch (Exception ee) {
        HsmFlage[devicenum] = System.currentTimeMillis();
        throw new GeneralException("Send Data to HSM Error!" + ee.getMessage());
      }

    }
  }

  //接收来自加密机的数据，进行筛选，剔除多余的数据
  private static byte[] DASS_Receive(int num, int devicenum) throws IOException, GeneralException, SocketTimeoutException {

    Util.Debug_Message("DASocketService.DASS_Receive() => SocketNum: " + num + " Devicenum:" + devicenum + ".\r\n");
    byte[] rtn = null;
    long time2 = 0;
    try {
      byte[] reply = new byte[2000];
      byte[] tmp = new byte[2000];
      byte[] len = new byte[4];
      int recNum = 0;
      int datalen = 0;
      int recvlen = 0;
      int total = 0;
      int tmplen = 0;
      //读取长度信息并转换成int型
      recvlen = DAJCE.DAJCE_InputStreams[devicenum][num].read(len, 0, 4);
      System.arraycopy(len, 0, tmp, total, recvlen);
      total += 4;

      // Bytetoint can return a negative number when the top bit of the first byte is set; the
      // check below rejects it.
      datalen = Bytetoint(len);
      // Limits the body to 1996 bytes so that prefix and body fit together in the 2000-byte tmp
      // buffer.
      if (datalen < 0 || datalen > tmp.length - 4) {
        throw new GeneralException("Receive Data from HSM Error! Invalid length: " + datalen);
      }
      //一个包的报文总长度也是datalen
      while (true) {
        recNum = DAJCE.DAJCE_InputStreams[devicenum][num].read(reply);
        // A negative count means the peer closed the stream; the upper bound keeps the copy inside
        // tmp.
        if (recNum < 0 || recNum > tmp.length - total) {
          throw new GeneralException("Receive Data from HSM Error!");
        }
        tmplen += recNum;
        // The loop ends only when the running byte count equals datalen exactly.
        if (tmplen == datalen) {
          System.arraycopy(reply, 0, tmp, total, recNum);
          total += recNum;
          break;
        }
        Util.Debug_Message("DASS_Receive => total: " + total + " recNum:" + recNum + ".\r\n");
        System.arraycopy(reply, 0, tmp, total, recNum);
        total += recNum;

      }
      // The result always has datalen + 4 bytes.
      total = datalen + 4;
      if ((total == 0) || (total > reply.length)) {
        Util.Debug_Message("----->> DASocketService.DASS_Receive() => Error!\r\n");

        try {
          Thread.sleep(500);
          DASS_Repair(num, devicenum);
        } catch (Exception ee) {
          throw new GeneralException("Receive Data from HSM Error!" + ee.getMessage());
        }
        throw new GeneralException("Receive Data from HSM Error!");
      }

      //进行数据的拷贝
      rtn = new byte[total];
      System.arraycopy(tmp, 0, rtn, 0, total);
      Util.Debug_Message("DASocketService.DASS_Receive() => Receive Data Length : " + total + ".\r\n");
      return rtn;
    } catch (Exception e) {
      // After any failure the connection is rebuilt before the exception propagates, so the next
      // caller gets a fresh login. DASS_Repair itself calls DASS_Receive, so a failing reply
      // inside a repair triggers a nested repair; repairTimes bounds this nesting.
      Util.Debug_Message("----->> DASocketService.DASS_Receive() => Error! " + e.getMessage() + "\r\n");

      try {
        Thread.sleep(500);
        DASS_Repair(num, devicenum);

      } catch (Exception mm) {
        time2 = System.currentTimeMillis();
        // The device is marked failed only when the repair also fails.
        HsmFlage[devicenum] = time2;
        throw new GeneralException("Receive Data from HSM Error!" + e.getMessage());
      }
      throw new GeneralException("Receive Data from HSM Error!" + e.getMessage());
    }

  }

  /**
   * Returns a random index in [0, total). r starts at 1 so the loop draws at least once. For
   * example, total 5 and r 0.73 give 3; total 0 gives 0.
   */
  private static int DASS_Select(int total) {
    double r = 1;
    //保证返回值小于total
    while (r == 1) {
      r = Math.random();
    }
    return (int) (total * r);
  }

// Logout
  private static void DASS_Clear(int num, int devicenum) throws Exception {
    // Sends the logout packet, then closes both streams and the socket. The slots are set to null
    // on success and on failure alike, so later code sees the socket as absent. Errors, including
    // a slot that is already null, are only logged after a 500 ms pause.
    Util.Debug_Message("DASocketService.DASS_Clear() => SocketNum: " + num + " Devicenum:" + devicenum + ".\r\n");
    try {
      byte[] logout = DAPackage.Pkg_Data_Logout();
      DAJCE.DAJCE_OutputStreams[devicenum][num].write(logout);
      DAJCE.DAJCE_OutputStreams[devicenum][num].flush();
      //退出后关闭流和连接
      DAJCE.DAJCE_InputStreams[devicenum][num].close();
      DAJCE.DAJCE_OutputStreams[devicenum][num].close();
      DAJCE.DAJCE_Socket[devicenum][num].close();
      DAJCE.DAJCE_InputStreams[devicenum][num] = null;
      DAJCE.DAJCE_OutputStreams[devicenum][num] = null;
      DAJCE.DAJCE_Socket[devicenum][num] = null;
    } catch (Exception e) {

      DAJCE.DAJCE_InputStreams[devicenum][num] = null;
      DAJCE.DAJCE_OutputStreams[devicenum][num] = null;
      DAJCE.DAJCE_Socket[devicenum][num] = null;

      Thread.sleep(500);
      Util.Debug_Message("----->> DASocketService.DASS_Clear() => Error! " + e.getMessage() + "\r\n");
    }
  }

  /**
   * Rebuilds one connection: logout and close, reconnect, set the read timeout, log in, and check
   * the greeting. Any step that fails becomes GeneralException.
   */
  private static void DASS_Repair(int num, int devicenum) throws GeneralException {
    Util.Debug_Message("DASocketService.DASS_Repair() => SocketNum: " + num + " Devicenum:" + devicenum + ".\r\n");
    // Post-increment: from the 103rd call without a successful login in between, it returns at
    // once without touching the connection and without throwing. Since only a successful login
    // resets the counter, later repairs of that socket do nothing.
    if ((repairTimes[devicenum][num]++) > 101) {
      return;
    }

    try {
      DASS_Clear(num, devicenum);
      // The return code is not checked; if the connect failed, the socket slot is null and
      // setSoTimeout below throws, which the catch turns into GeneralException.
      DASS_Create(num, devicenum);
      String time = DASS_ReadConfig("SocketTimeOut");
      // SocketTimeOut is given in seconds; a missing entry makes parseInt fail and the repair
      // throw.
      int timeout = Integer.parseInt(time);
      Util.Debug_Message("DASocketService.DASS_Repair() => SocketTimeOut: " + timeout + " seconds.\r\n");
      DAJCE.DAJCE_Socket[devicenum][num].setSoTimeout(timeout * 1000);
      String password = DASS_GetPassword();
      byte[] init = DAPackage.Pkg_Data(DAPackage.CMD_LOGIN, 0, null, 0, null, 0, 0, 0, null, null, password, null, 0, null);
      DAJCE.DAJCE_OutputStreams[devicenum][num].write(init);
      DAJCE.DAJCE_OutputStreams[devicenum][num].flush();
      byte[] receiveBuff = DASS_Receive(num, devicenum);
      byte[] receiveData = DAPackage.UnPkg_Data_Login(receiveBuff);
      byte[] rv = new byte[11];
      // The first 11 bytes of the unpacked login reply must spell "Hello,host!"; a shorter reply
      // makes arraycopy throw.
      System.arraycopy(receiveData, 0, rv, 0, 11);
      if (!Util.compareBytes(rv, "Hello,host!".getBytes())) {
        Util.Debug_Message("----->> DASocketService.DASS_Repair() => Connecting HSM Error!.\r\n");
        throw new GeneralException("Connecting HSM Error!");
      }

      repairTimes[devicenum][num] = 0;
    } catch (Exception e) {
      Util.Debug_Message("----->> DASocketService.DASS_Repair() => Connecting HSM Error! " + e.getMessage() + "\r\n");
      throw new GeneralException("Connecting HSM Error!" + e.getMessage());
    }
  }

  protected void finalize() {
    Util.Debug_Message("finalize().\r\n");
  }

  /**
   * Logs out and closes every socket of every device. DASS_Clear handles most errors itself, so a
   * throw here comes mainly from an interrupted sleep, and that stops the remaining devices.
   */
  public static void Hsmfinal() throws GeneralException {
    Util.Debug_Message("Hsmfinal().\r\n");
    for (int j = 0; j < DAJCE.DEVICENUM; j++) {
      try {
        for (int i = 0; i < DAJCE.SOCKETNUM; i++) {
          DASS_Clear(i, j);
        }
      } catch (Exception e) {
        throw new GeneralException("DASS_Clear HSM Error!" + e.getMessage());
      }
    }

  }

  /**
   * Sends one request and returns its reply, retrying rounds without limit until one succeeds. If
   * no device is usable it keeps looping.
   */
  public static byte[] DASS_Transport(byte[] sendData) throws Exception, GeneralException {

    long time1 = 0;
    long time2 = 0;
    int socketNum = 0;
    int deviceNum = 0;
    int selectTimes = 0;
    int selectFlag = 0;
    int linkFlag = 0;
    int sleepFlag = 0;
    int i = 0;
    byte[] recvData = new byte[16];
    int linkToJmj = 0; //尝试重连的次数
    int getRes = 0;
    Util.Debug_Message("DASocketService.DASS_Transport() begin.\r\n");

    do {
      linkFlag = 0;
      linkToJmj++;
      socketNum = 0;
      deviceNum = 0;
      try {

        selectTimes = 0;
        selectFlag = 0;

        //和加密机保持五次随机链接
        while (selectTimes < DAJCE.DEVICENUM * DAJCE.SOCKETNUM * 5) {
          selectTimes++;
          deviceNum = DASS_Select(DAJCE.DEVICENUM);
          socketNum = DASS_Select(DAJCE.SOCKETNUM);
          //检查加密机是否有效，如果flag为0，说明加密机有效
          if (HsmFlage[deviceNum] == 0) {
            selectFlag = 1;
            break;
          } else {
            //如果当前时间减去flag时间，小于5秒，
            //就继续循环
            time2 = System.currentTimeMillis();
            // A device that failed within the last 5000 ms is skipped for this pick.
            if ((time2 - HsmFlage[deviceNum]) <= 5000) {
              continue;
            }

            //如果当前时间减去flag时间，大于5秒，
            //就进入维护
            if (deviceSemaphore[deviceNum].tryAcquire()) {

              for (i = 0; i < DAJCE.SOCKETNUM; i++) {
                sleepFlag = 0;
                // Three tryAcquire attempts with two 50 ms sleeps between them; sleepFlag ends at
                // 3 only when all three failed.
                while (!socketSemaphore[deviceNum][i].tryAcquire() && (++sleepFlag <= 2)) {
                  Thread.sleep(50);
                }
                if (sleepFlag > 2) {
                  //socket被占用，放弃维护
                  Util.Debug_Message("----->> DASocketService.SelectHsm => Error! \r\n");
                  selectFlag = 0;
                  break;
                }
                //如果获取到了信号量，说明链接还没有用
                Util.Debug_Message("Acquire socketSemaphore");
                try {
                  // The permit is held during the repair so that no transport uses the socket
                  // while it is rebuilt.
                  DASS_Repair(i, deviceNum);
                  socketSemaphore[deviceNum][i].release();
                  Util.Debug_Message("Repair Device " + "deviceNum:" + deviceNum + "socketNum:" + i + "\r\n");
                } catch (Exception e) {
                  //1、超时；2、是连接的问题
                  socketSemaphore[deviceNum][i].release();
                  break;
                }
                Util.Debug_Message("Release socketSemaphore");
              }
              deviceSemaphore[deviceNum].release();
            }
            // i reaches SOCKETNUM only if every socket of the device was repaired, so the device
            // is usable again. Otherwise it gets a fresh failure time and waits another 5 s.
            if (i == DAJCE.SOCKETNUM) { //成功维护完所有的SOCKET，设标记为0
              HsmFlage[deviceNum] = 0;
              selectFlag = 1;
              break;
            } else {
              selectFlag = 0;
              time2 = System.currentTimeMillis();
              HsmFlage[deviceNum] = time2;
            }
          }

        }

        //上面的循环都失败了，说明所有的加密机都不能用了，必须得等
        if (selectFlag == 0) {
          Util.Debug_Message("----->> DASocketService.SelectHsm => Error! \r\n");
        } else {
          // linkFlag 2 tells the catch block that a socket permit may be held and must be
          // released; 1 means the search gave up without one.
          linkFlag = 2;
          int healthyDevice = deviceNum;
          //随机选取空闲的socket，尝试次数超过30*SOCKETNUM则放弃本轮
          while (!socketSemaphore[deviceNum][socketNum].tryAcquire()) {
            deviceNum = DASS_Select(DAJCE.DEVICENUM);
            socketNum = DASS_Select(DAJCE.SOCKETNUM);
            // 只换到可用的加密机
            if (HsmFlage[deviceNum] != 0) {
              deviceNum = healthyDevice;
            }

            getRes++;
            // Gives up this round after more than 30*SOCKETNUM misses, for example 150 with 5
            // sockets.
            if (getRes > (30 * DAJCE.SOCKETNUM)) {
              linkFlag = 1;
              break;
            }
          }

          if (linkFlag == 2) {
            //如果获取到了信号量，说明链接还没有用
            Util.Debug_Message("DASocketService.DASS_Transport() => SocketNum : " + socketNum + " sendData:" + sendData.length + " Devicenum:" + deviceNum + ".\r\n");
            time1 = System.currentTimeMillis();
            DASS_Send(sendData, socketNum, deviceNum);
            recvData = DASS_Receive(socketNum, deviceNum);
            // The permit is released only after the reply is read, so each socket carries one
            // request/response pair at a time.
            socketSemaphore[deviceNum][socketNum].release();
            Util.Debug_Message("DASocketService.DASS_Transport() end.\r\n\r\n");
            return recvData;

          }
        }

      } catch (Exception e) {
        time2 = System.currentTimeMillis();
        if (linkFlag == 2) {
          // Frees the socket after a send or receive failure; the outer loop then starts a fresh
          // selection.
          socketSemaphore[deviceNum][socketNum].release();
        }

        Util.Debug_Message("----->> DASocketService.DASS_Transport() => Error! time is:" + (time2 - time1) + " Error Msg:" + e.getMessage() + "\r\n");
      }
    } while (true);
  }

  /**
   * Sends the same data to every device in index order and returns the reply of the last device
   * that answered, or null if none answered. Before that it scans devices in order, not at random,
   * and repairs those whose failure is older than 5 s. If every device is still flagged after the
   * scan, it throws Exception. Per-device send errors are logged and the next device is tried.
   */
  public static byte[] DASS_TransportFile(byte[] sendData) throws Exception, GeneralException {
    int socketNum = 0;      //SOCKET编号
    int deviceNum = 0;      //加密机编号
    int selectTimes = 0;      //选择加密机次数
    int selectFlag = 0;      //选择加密机的标记
    int linkFlag = 0;      //选择加密机链接时标记
    int sleepFlag = 0;      //sleep 调用次数
    int i = 0;
    int jmjFlag = 0;      //不可用加密机计数
    int device = 0;      //设备编号
    byte[] recvData = null;
    int linkToJmj = 0; //尝试重连的次数
    int getRes = 0;      //尝试获取信号量次数
    Util.Debug_Message("DASocketService.DASS_Transport() begin.\r\n");

    linkFlag = 0;
    linkToJmj++;
    socketNum = 0;
    deviceNum = 0;
    jmjFlag = 0;
    // 加密机异常标志判断逻辑，异常超过5秒的加密机进行端口重连接。
    Util.Debug_Message(" DASS_Transport.......... .\r\n");
    selectTimes = 0;
    selectFlag = 0;
    for (int sj = 0; sj < DAJCE.DEVICENUM; sj++) {
      selectTimes++;
      deviceNum = sj;
      //检查加密机是否有效，如果flag为0，说明加密机有效
      if (HsmFlage[deviceNum] == 0) {
        selectFlag = 1;
        break;
      } else {
        //如果当前时间减去flag时间，小于5秒，
        //就继续循环
        long time2 = System.currentTimeMillis();

        if ((time2 - HsmFlage[deviceNum]) <= 5000) {
          continue;
        }

        //如果当前时间减去flag时间，大于5秒，
        //就进入维护
        if (deviceSemaphore[deviceNum].tryAcquire()) {

          for (i = 0; i < DAJCE.SOCKETNUM; i++) {
            sleepFlag = 0;
            while (!socketSemaphore[deviceNum][i].tryAcquire() && (++sleepFlag <= 2)) {
              Thread.sleep(50);
            }
            setRepSemaphore++;
            Util.Debug_Message("set socketSemaphore:" + setRepSemaphore);
            if (sleepFlag > 2) {
              //socket被占用，放弃维护
              selectFlag = 0;
              break;
            }
            //如果获取到了信号量，说明链接还没有用
            Util.Debug_Message("Acquire socketSemaphore");
            try {
              DASS_Repair(i, deviceNum);
              socketSemaphore[deviceNum][i].release();
              relRepSemaphore++;
              Util.Debug_Message("set socketSemaphore:" + relRepSemaphore);
            } catch (Exception e) {
              //1、超时；2、是连接的问题
              socketSemaphore[deviceNum][i].release();
              relRepSemaphore++;
              Util.Debug_Message("rel socketSemaphore:" + relRepSemaphore);
              break;
            }
            Util.Debug_Message("Release socketSemaphore");
          }
          deviceSemaphore[deviceNum].release();

        }
        // Same rule as in DASS_Transport: the device is cleared only when all its sockets were
        // repaired.
        if (i == DAJCE.SOCKETNUM) { //成功维护完所有的SOCKET，设标记为0
          HsmFlage[deviceNum] = 0;
          selectFlag = 1;
          break;
        } else {
          selectFlag = 0;
          time2 = System.currentTimeMillis();
          HsmFlage[deviceNum] = time2;
        }
      }

    }

    // 判断加密机是否全部维护不了，抛出异常。
    for (int j = 0; j < DAJCE.DEVICENUM; j++) {
      if (HsmFlage[j] != 0) {
        jmjFlag++;
      }
    }

    if (jmjFlag == DAJCE.DEVICENUM) {
      throw new Exception("Transport to JMJ Error ,JMJ ERROR!");
    }

    //依次向每台加密机发送数据
    for (; device < DAJCE.DEVICENUM; device++) {
      linkFlag = 2;
      //随机选取空闲的socket，尝试300次后放弃该加密机
      getRes = 0;
      // socketNum carries over from the previous device as the first socket tried. After 300
      // misses the method sleeps 50 ms and skips this device without holding a permit.
      while (!socketSemaphore[device][socketNum].tryAcquire()) {
        socketNum = DASS_Select(DAJCE.SOCKETNUM);
        getRes++;
        Util.Debug_Message(" select jmj link  .\r\n");
        if (getRes == 300) {
          Util.Debug_Message("==========>select jmj sleeping   .\r\n");
          Thread.sleep(50);
          linkFlag = 1;
          break;
        }
      }
      setSemaphore++;
      Util.Debug_Message("DASocketService.DASS_Transport() => SocketNum : " + socketNum + " Devicenum:" + deviceNum + " setSemaphore is:" + setSemaphore + ".\r\n");

      try {
        if (linkFlag == 2) {
          //如果获取到了信号量，说明链接还没有用
          Util.Debug_Message("DASocketService.DASS_Transport() => SocketNum : " + socketNum + " Devicenum:" + deviceNum + ".\r\n");
          DASS_Send(sendData, socketNum, device);

          recvData = DASS_Receive(socketNum, device);
          socketSemaphore[device][socketNum].release();
          relSemaphore++;
          Util.Debug_Message("DASocketService.DASS_Transport() end => SocketNum : " + socketNum + " Devicenum:" + deviceNum + " relSemaphore is:" + relSemaphore + ".\r\n");
          Util.Debug_Message("DASocketService.DASS_Transport() end.\r\n\r\n");
        }
      } catch (Exception e) {
        if (linkFlag == 2) {
          socketSemaphore[device][socketNum].release();
          relSemaphore++;
          Util.Debug_Message("DASocketService.DASS_Transport() end => SocketNum : " + socketNum + " Devicenum:" + deviceNum + " relSemaphore is:" + relSemaphore + ".\r\n");
        }
        Util.Debug_Message("----->> DASocketService.DASS_Transport() => Error! " + e.getMessage() + "\r\n");
      }
    }
    return recvData;
  }

  /**
   * Device and socket reserved by SM3_Select for this instance.
   */
  private int sm3SocketNum = 0;
  private int sm3DeviceNum = 0;
  /**
   * 1 while this instance holds the reserved socket permit and sm3Semaphore; DASS_Release_Select
   * sets it back to 0.
   */
  private int sm3Flag = 0;
  /**
   * Static, so a single permit covers all instances; fair ordering hands it out in request order.
   */
  private static Semaphore sm3Semaphore = new Semaphore(1, true);

  /**
   * Reserves one socket for later DASS_SM3_Transport calls and holds its permit until
   * DASS_Release_Select. sm3Semaphore lets one instance at a time hold a reservation, so a second
   * instance waits until it is released.
   */
  public synchronized void SM3_Select() throws Exception, GeneralException {
    int selectTimes = 0;
    int selectFlag = 0;
    int linkFlag = 0;
    int sleepFlag = 0;
    int i = 0;
    // Waits until any earlier reservation of this same instance has been released by
    // DASS_Release_Select.
    while (sm3Flag == 1) {
      Thread.sleep(10);
    }
    sm3Semaphore.acquire();
    byte[] recvData = new byte[16];
    int linkToJmj = 0; //尝试重连的次数
    int getRes = 0;
    Util.Debug_Message("DASocketService.SM3_Select() begin.\r\n");

    // Retries rounds until a socket is reserved. Unlike DASS_Transport, it only picks devices
    // whose flag is 0 and never repairs others, so if all devices are flagged it keeps looping
    // while holding sm3Semaphore.
    do {
      linkFlag = 0;
      linkToJmj++;
      sm3SocketNum = 0;
      sm3DeviceNum = 0;
      try {

        selectTimes = 0;
        selectFlag = 0;

        //和加密机保持五次随机链接
        while (selectTimes < DAJCE.DEVICENUM * DAJCE.SOCKETNUM * 5) {
          selectTimes++;
          sm3DeviceNum = DASS_Select(DAJCE.DEVICENUM);
          sm3SocketNum = DASS_Select(DAJCE.SOCKETNUM);
          //检查加密机是否有效，如果flag为0，说明加密机有效
          if (HsmFlage[sm3DeviceNum] == 0) {
            sleepFlag = 0;
            while (!socketSemaphore[sm3DeviceNum][sm3SocketNum].tryAcquire() && (++sleepFlag <= 2)) {
              Thread.sleep(50);
            }
            // sleepFlag of 2 or less means tryAcquire succeeded; that permit stays held for later
            // DASS_SM3_Transport calls.
            if (sleepFlag <= 2) {
              sm3Flag = 1;
              selectFlag = 1;
              break;
            } else {
              selectFlag = 0;
            }
          }
        }

        //上面的循环都失败了，说明所有的加密机都不能用了，必须得等
        if (selectFlag == 0) {
          Util.Debug_Message("----->> DASocketService.SM3_Select => Error! \r\n");
        } else {
          Util.Debug_Message("======>> DASocketService.SM3_Select => OK! \r\n");
          break;
        }

      } catch (Exception e) {
        // Releases the instance-wide permit before rethrowing so that other instances are not
        // blocked.
        sm3Semaphore.release();
        throw new GeneralException("SM3_Select Error! " + e.getMessage());
      }
    } while (true);
    Util.Debug_Message("11111111111111111111111111111  DASS_Select OK\r\n");
  }

  public void DASS_Release_Select() {
    // Releases only when a reservation exists, so a second call releases nothing more.
    if (sm3Flag != 0) {
      socketSemaphore[sm3DeviceNum][sm3SocketNum].release();
      sm3Semaphore.release();
    }

    sm3Flag = 0;
    Util.Debug_Message("11111111111111111111111111111  DASS_Release_Select OK\r\n");
  }

  /**
   * Sends on the reserved socket without acquiring or releasing its permit, so SM3_Select must
   * come first. Without it the fields default to device 0, socket 0. Failures are logged and null
   * is returned instead of an exception.
   */
  public byte[] DASS_SM3_Transport(byte[] sendData) throws Exception, GeneralException {
    int selectTimes = 0;
    int selectFlag = 0;
    int linkFlag = 0;
    int sleepFlag = 0;
    int i = 0;
    byte[] recvData = new byte[16];
    int linkToJmj = 0; // 尝试重连的次数
    int getRes = 0;
    Util.Debug_Message("DASocketService.DASS_SM3_Transport() begin.\r\n");
    try {
      Util.Debug_Message("DASocketService.DASS_SM3_Transport() => SocketNum : " + sm3SocketNum + " Devicenum:" + sm3DeviceNum + ".\r\n");
      DASS_Send(sendData, sm3SocketNum, sm3DeviceNum);
      recvData = DASS_Receive(sm3SocketNum, sm3DeviceNum);
      Util.Debug_Message("DASocketService.DASS_SM3_Transport() end.\r\n\r\n");
      return recvData;
    } catch (Exception e) {
      if (linkFlag == 2) {
        socketSemaphore[sm3DeviceNum][sm3SocketNum].release();
      }
      Util.Debug_Message("----->> DASocketService.DASS_SM3_Transport() => Error! " + e.getMessage() + "\r\n");
    }
    return null;
  }

  /**
   * For each device it creates the device semaphore, then for each socket resets the repair count,
   * creates its semaphore, connects, sets the read timeout, and logs in. Errors are logged per
   * socket and never stop the loop.
   */
  private static void DASS_Init() {
    String password = new String();
    int HsmSocketNum = 0;
    Util.Debug_Message("DASocketService.DASS_Init().\r\n");
    // The timeout is read once and used for every socket.
    String time = DASS_ReadConfig("SocketTimeOut");
    try {
      // DASS_GetPassword returns null instead of throwing when the entry cannot be read or
      // decoded.
      password = DASS_GetPassword();
    } catch (Exception e) {
      Util.Debug_Message("----->> DASocketService.DASS_Init() => Connecting HSM Error! " + e.getMessage() + "\r\n");
      e.printStackTrace();
    }
    for (int j = 0; j < DAJCE.DEVICENUM; j++) {

      deviceSemaphore[j] = new Semaphore(1, true);

      for (int i = 0; i < DAJCE.SOCKETNUM; i++) {
        try {
          Util.Debug_Message("DASocketService.DASS_Init():j=" + j + ",i=" + i + "\r\n");
          repairTimes[j][i] = 0;
          // The semaphore exists even when the connect fails, so that a later repair can use it.
          socketSemaphore[j][i] = new Semaphore(1, true);
          if (DAJCE.DAJCE_Socket[j][i] == null) {
            int m = DASS_Create(i, j);
            if (m != 0) {
              HsmSocketNum++;
              // An unreachable device is marked failed, so transport repairs it after 5 s.
              HsmFlage[j] = System.currentTimeMillis();
            } else {
              // A missing or non-numeric SocketTimeOut throws here and is counted as a failed
              // socket in the catch below.
              int timeout = Integer.parseInt(time);
              Util.Debug_Message("DASocketService.DASS_Init() => SocketTimeOut: " + timeout + " seconds.\r\n");
              DAJCE.DAJCE_Socket[j][i].setSoTimeout(timeout * 1000);

              byte[] init = DAPackage.Pkg_Data(DAPackage.CMD_LOGIN, 0, null, 0, null, 0, 0, 0, null, null, password, null, 0, null);
              DASS_Send(init, i, j);
              byte[] receiveBuff = DASS_Receive(i, j);
              byte[] receiveData = DAPackage.UnPkg_Data_Login(receiveBuff);
              byte[] rv = new byte[11];
              System.arraycopy(receiveData, 0, rv, 0, 11);
              if (!Util.compareBytes(rv, "Hello,host!".getBytes())) {
                HsmSocketNum++;
                Util.Debug_Message("----->> DASocketService.DASS_Init() => Connecting HSM Error!\r\n");

              }
              // Any socket that connects clears the device's flag, including a mark set by an
              // earlier socket of the same device. For example, socket 0 fails and socket 1
              // connects: the device ends as usable.
              HsmFlage[j] = 0;
            }
          }
        } catch (Exception e) {
          HsmSocketNum++;
          Util.Debug_Message("----->> DASocketService.DASS_Init() => Connecting HSM Error! " + e.getMessage() + "\r\n");
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Logs out and closes only the sockets that exist. An error stops the remaining sockets of that
   * device, but the next device is still processed.
   */
  public static void DASS_End() {
    Util.Debug_Message("DASocketService.DASS_End().\r\n\r\n");

    for (int j = 0; j < DAJCE.DEVICENUM; j++) {
      try {
        for (int i = 0; i < DAJCE.SOCKETNUM; i++) {
          if (DAJCE.DAJCE_Socket[j][i] != null) {
            DASS_Clear(i, j);
          }
        }
      } catch (Exception e) {
        Util.Debug_Message("----->> DASocketService.DASS_End() => Error! " + e.getMessage() + "\r\n");
        e.printStackTrace();
      }
    }
  }

  /**
   * Same lookup rules as DASS_ReadConfig over the first 1000 bytes. The value is split on commas
   * and empty entries are dropped, so "a,,b" yields ["a", "b"]. It returns null when the name is
   * absent or parsing throws, for example when no ';' follows.
   */
  private static String[] DASS_ReadIPConfig(String Item) {
    Util.Debug_Message("DASocketService.DASS_ReadIPConfig().\r\n");
    try {
      String path = System.getProperty("user.home");
      FileInputStream conf = new FileInputStream(path + "/dtcrypt.ini");
      byte[] readData = new byte[1000];
      conf.read(readData);
      conf.close();
      String confData = new String(readData);
      int index = confData.indexOf(Item);
      if (index < 0) {
        return null;
      }
      index += Item.length();
      //查找下一个位置
      int semicolon = confData.indexOf(";", index);
      String content = confData.substring(index + 3, semicolon);
      String[] newipcontent = content.split(",");
      int countnum = 0;
      for (int k = 0; k < newipcontent.length; k++) {
        if (((newipcontent[k]) == null) || (newipcontent[k].length() == 0)) {
          countnum++;
        }
      }
      String[] ipcontent = new String[newipcontent.length - countnum];
      int i;
      int j = 0;
      for (i = 0; i < newipcontent.length; i++) {
        if (((newipcontent[i]) != null) && (newipcontent[i].length() != 0)) {
          ipcontent[j++] = newipcontent[i];
        }

      }
      return ipcontent;
    } catch (Exception e) {
      Util.Debug_Message("----->> DASocketService.DASS_ReadIPConfig() => Error! " + e.getMessage() + "\r\n");
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Turns hex text into bytes, two characters per byte; an odd length returns null. Digits and
   * uppercase A–F are handled, and any character at or above 'A' is read as a letter digit. For
   * example, "3F" gives (3 << 4) + 15 = 0x3F.
   */
  private static byte[] Data_Txt2Bin(byte[] txtData, int txtDataLen) {
    if (0 != (txtDataLen % 2)) {
      return null;
    }
    int binDataLen = txtDataLen >> 1;
    byte[] binData = new byte[binDataLen];
    int k = 0;
    for (int i = 0; i < binDataLen; i++, k++) {
      byte t = 0x00;
      if (txtData[k] < 0x41) {
        Integer n1 = new Integer(txtData[k] - 0x30);
        t = ((Integer) n1).byteValue();
        t <<= 4;
      } else {
        Integer n1 = new Integer((txtData[k] - 0x41 + 0x0a));
        t = ((Integer) n1).byteValue();
        t <<= 4;
      }
      k++;
      if (txtData[k] < 0x41) {
        Integer n1 = new Integer(txtData[k] - 0x30);
        t += ((Integer) n1).byteValue();
      } else {
        Integer n1 = new Integer((txtData[k] - 0x41 + 0x0a));
        t += ((Integer) n1).byteValue();
      }
      binData[i] = t;
    }
    return binData;
  }

  public static byte[] Decrypt(byte[] indata, byte[] key) throws Exception {
    // The result is the Base64 decoding of indata.
    byte[] decryptdata = Base64.decode(indata);
    return decryptdata;
  }

  /**
   * Reads the PassWord entry and Base64-decodes it through Decrypt into a string in the default
   * charset. A missing entry makes getBytes throw, which is caught, so null is returned.
   */
  private static String DASS_GetPassword() throws Exception {
    String keystring = "KEY_PLACEHOLDER";
    Util.Debug_Message("DASocketService.DASS_GetPassword().\r\n");
    try {
      String passwordstring = DASS_ReadConfig("PassWord");
      byte[] decryptdata = Decrypt(passwordstring.getBytes(), keystring.getBytes());
      String password = new String(decryptdata);
      return password;
    } catch (Exception e) {
      Util.Debug_Message("----->> DASocketService.GetPassword() => Error! " + e.getMessage() + "\r\n");
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Big-endian unsigned accumulation: (b + 256) % 256 maps each signed byte to 0..255. For
   * example, {0x00, 0x00, 0x01, 0x02} gives 258. Four bytes with the top bit set overflow int into
   * a negative value, and {0xFF, 0xFF, 0xFF, 0xFF} gives -1.
   */
  private static int Bytetoint(byte[] lenBytes) {
    int rv = 0;
    int i = 0;
    int len = lenBytes.length;
    for (i = 0; i < len; ++i) {
      rv = (rv * 256 + (((int) lenBytes[i] + 256) % 256));
    }
    return rv;
  }

}
