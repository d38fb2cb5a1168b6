/*
 * Shows the teacher's list of classes that have bracelet monitoring open, and runs a monitoring
 * session that the header icon switches on and off. Switching it on starts the Bluetooth LE
 * service if it is not running and registers the message listener the first time. It then fetches
 * the users managed by this box, connects to the message server two seconds later and starts a
 * timer that pushes heart rates. Readings are kept per bracelet MAC in concurrent maps, which the
 * timer threads read and turn into Healthy records. Replies to the connect command set the table
 * id, the attendance MAC list and the step interval, which restarts the step timer. onDestroy
 * cancels both timers and disconnects.
 */
package com.valdavio.littleant;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.VolleyError;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.client.ClassCardMsgConnection;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.protocol.ClassCardProtocol;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.ExDialogUtils;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.utils.ResUtils;
import com.valdavio.littleant.widget.ExSwipeRefreshLayout;
import com.valdavio.littleant.widget.RefreshListView;
import com.valdavio.littleant.ws.listener.OnWSListener;
import com.valdavio.littleant.ws.protocol.JsonProtocol;
import com.huichenghe.bleControl.Ble.BluetoothLeService;
import com.huichenghe.bleControl.Ble.ExDeviceEntity;
import com.huichenghe.bleControl.ExBleManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @Description 户外手环界面
 */
public class TeacherOutdoorShouhuanFragment extends RequestFragment<JSONObject> implements View.OnClickListener, AdapterView.OnItemClickListener, BaseFragment.OnBroadcastRecieverListener {

    private RefreshListView listView;
    private ExSwipeRefreshLayout swipeRefreshLayout;
    private OutdoorShouHuanAdapter adapter;
    private ImageView image_open_icon;
    /**
     * True while monitoring is on; item clicks only open details, and back only asks for
     * confirmation, while it is set.
     */
    private boolean isopen = false;
    /**
     * Each Timer runs its task on its own background thread; a timer is cancelled and nulled
     * before it is replaced, so one schedule at most stays alive per kind.
     */
    private Timer mHeartRateTimer,mStepsTimer;
    /**
     * Seconds between heart-rate sends; times 1000 gives the Timer period, 15 s giving 15000 ms.
     */
    private int heartRateSendTime = 15;
    /**
     * Seconds between step sends; the server's stepInterval overwrites it before the step timer is
     * ever started.
     */
    private int stepsSendTime = 5;
    /**
     * Starts empty and is set from the server's classTableId; every heart-rate batch carries it as
     * tableId.
     */
    private String timeTableId = "";

    /**
     * Watch MACs of users whose type is STUD, filled by getAllWatcher.
     */
    private List<String> mSendMessageWathersMac = new ArrayList<>();
    /**
     * Watch MACs of every managed user who has a watch, students or not.
     */
    private List<String> mSendMessageMacAddress = new ArrayList<>();
    /**
     * Latest heart rate per bracelet MAC; a concurrent map because the heart-rate timer thread
     * iterates it while readings are written from other threads.
     */
    private Map<String, Integer> mHeartRateMap = new ConcurrentHashMap<String, Integer>();
    /**
     * Latest step count per bracelet MAC, read by the step timer thread.
     */
    private Map<String, Integer> mStepsMap = new ConcurrentHashMap<String, Integer>();
    private Map<String, Long>  mRecordPositionMap = new ConcurrentHashMap<String, Long>();
    /**
     * Handler on the creating thread's looper; back() uses it to delay finish() after the dialog
     * button.
     */
    private Handler mHandler = new Handler();
    /**
     * Replaced as a whole by the braceletMacs list of a connect reply, and only when that list is
     * non-empty.
     */
    private List<String> mAllNeedKaoqinWathersMac = new ArrayList<>();

    @Override
    protected View onCreateAbsListView() {
        return listView;
    }

    @Override
    protected ExSwipeRefreshLayout onCreatePullToRefreshView() {
        return swipeRefreshLayout;
    }

    /**
     * Asks for the classes with bracelets opened for the logged-in user, whose id is turned into a
     * string by concatenating it with an empty string.
     */
    @Override
    protected void requestData(ObjectRequest<JSONObject, QXResponse<List<JSONObject>>> request, Pagination pagination) {
        WebService.getInsance(getActivity()).getBraceletOpeningClazzesByUserId(request, App.getInstance().getLoginUsers().getColUid() + "");
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        // Inflates the list layout and routes icon clicks and item clicks to this fragment.
        View rootview = inflater.inflate(com.valdavio.littleant.teacher.R.layout.outdoor_shouhuan_classlist, container, false);
        listView = (RefreshListView) rootview.findViewById(com.valdavio.littleant.teacher.R.id.list_view);
        swipeRefreshLayout = (ExSwipeRefreshLayout) rootview.findViewById(com.valdavio.littleant.teacher.R.id.pull_to_refresh);
        image_open_icon = (ImageView) rootview.findViewById(com.valdavio.littleant.teacher.R.id.image_open_icon);
        image_open_icon.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        return rootview;
    }

    @Override
    public void onClick(View v) {
        if (v == image_open_icon) {
            // Switching off only stops the LE scan; timers and the message connection keep running
            // until onDestroy.
            if (isopen) {
                isopen = false;
                image_open_icon.setImageResource(com.valdavio.littleant.teacher.R.drawable.close_icon);
                stopSearchDevice();
            } else {
                isopen = true;
                image_open_icon.setImageResource(com.valdavio.littleant.teacher.R.drawable.open_icon);
                Intent intent = new Intent(getActivity(), BluetoothLeService.class);
                // The service is started only when no instance exists; the one-second sleep blocks
                // the UI thread before ExBleManager is initialised.
                if (BluetoothLeService.getInstance() == null) {
                    getActivity().startService(intent);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

                ExBleManager.getInstance().init(getActivity().getApplicationContext());
                // A null listener means the first switch-on; later toggles skip registration, so
                // the broadcast and message listeners are added once.
                if (messageConnectListener == null) {
                    addOnBroadcastRecieverListener(this);
                    messageConnectListener = new MessageConnectListener();
                    ClassCardMsgConnection.getInstance(getActivity()).addWSListener(messageConnectListener);
                }
                // The heart-rate timer fires at once, while connectMessage waits two seconds, so
                // the first batch can go out before the connection is made.
                getAllWatcher();
                connectMessage();
                periodHeartRate();
            }
        }
    }

    /**
     * Non-null once monitoring has been switched on; onDestroy disconnects only in that case.
     */
    private MessageConnectListener messageConnectListener;

    @Override
    public void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        // The adapter must be set before requestFirstData so that the loaded rows have a list to
        // show in.
        adapter = new OutdoorShouHuanAdapter();
        listView.setAdapter(adapter);
        requestFirstData();
    }

    @Override
    protected boolean hasActionBar() {
        return true;
    }

    @Override
    public String getTitle(Context context) {
        return ResUtils.getString(R.string.class_list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(isopen){
            Log.d("zgc", "手环检测已开启");
            // Only rows whose status is true open details, with the class name and id from the
            // nested clazz JSON string; clazz {"name":"A","id":"7"} gives OUTDOOR_SHOUHUANINFO +
            // "?className=A&classId=7".
            if (adapter.getItem(position).getBoolean("status")) {
                JSONObject object = JSON.parseObject(adapter.getItem(position).getString("clazz"));
                String className = object.getString("name");
                String classId = object.getString("id");

                startFragment(new ShouHuanInfoWebViewFragment(App.OUTDOOR_SHOUHUANINFO + "?className=" + className + "&classId=" + classId));

            }
        }

    }

    @Override
    public void onReceive(JsonProtocol data) {

    }

    private void periodHeartRate() {
        Log.d("kk", "periodHeartRate: ");
        try{
            // Cancelling the old timer keeps repeated switch-ons from stacking several heart-rate
            // schedules.
            if(mHeartRateTimer != null) {
                mHeartRateTimer.cancel();
                mHeartRateTimer = null;
            }
            mHeartRateTimer = new Timer();
            mHeartRateTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d("kk", "periodHeartRate:send... ");

                    // Each map entry becomes a Healthy with its MAC and its heart rate as a
                    // string; the step field stays null, and the list still goes under the
                    // stepData key.
                    ArrayList<Healthy> stepList = new ArrayList<>();
                    for(Map.Entry<String, Integer> entries:mHeartRateMap.entrySet()) {
                        Healthy steps = new Healthy();
                        steps.setMacAddress(entries.getKey());
                        steps.setHeartRate(""+String.valueOf(entries.getValue()));
                        stepList.add(steps);
                    }
                    String stepJsonString =  JSON.toJSONString(stepList);
                    Log.d("xgw2", stepJsonString);
                    ClassCardProtocol jsonProtocol = new ClassCardProtocol("bracelet_heart_analysis");
                    jsonProtocol.put("stepData", stepJsonString);
                    // timeTableId is only ever assigned strings, so tableId is always sent, as an
                    // empty string until the server provides classTableId.
                    if(timeTableId != null)
                    {
                        jsonProtocol.put("tableId",timeTableId);
                    }
                    ClassCardMsgConnection.getInstance(getActivity()).send(jsonProtocol);
                }
            }, 0, heartRateSendTime*1000);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps one heart rate per bracelet address, replacing any older one, so the timer only sends
     * the latest value seen.
     */
    private void recordHearRate(ExDeviceEntity localDeviceEntity, String address) {
        if(localDeviceEntity.getHealthy() != null && localDeviceEntity.getHealthy().getHeartRate() == 0) {
            Log.d("kk", "recordHearRate: "+address+"heartRare:"+localDeviceEntity.getHealthy().getHeartRate());
            if(mHeartRateMap.containsKey(address)) {
                mHeartRateMap.remove(address);
                mHeartRateMap.put(address, localDeviceEntity.getHealthy().getHeartRate());
                Log.d("zgc", "心率"+localDeviceEntity.getHealthy().getHeartRate());
            } else {
                mHeartRateMap.put(address, localDeviceEntity.getHealthy().getHeartRate());
                Log.d("zgc", "心率"+localDeviceEntity.getHealthy().getHeartRate());
            }
        }
    }

    private void recordStep(ExDeviceEntity localDeviceEntity, String address) {
        // Entities without health data are ignored; otherwise the address's step count is replaced
        // by the new one.
        if(localDeviceEntity.getHealthy() != null) {
            if(mStepsMap.containsKey(address)) {
                mStepsMap.remove(address);
                mStepsMap.put(address, localDeviceEntity.getHealthy().getSteps());
            } else {
                mStepsMap.put(address, localDeviceEntity.getHealthy().getSteps());
            }

        }
    }

    private void connectMessage() {
        // Runs two seconds later and opens the connection with a braceletTeacherBoxConnect
        // handshake that names this device by its wlan0 MAC or device id.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                String msgConnectUrl = App.SMART_BRACELET_MESSAWEGE_WS_URL;
                ClassCardProtocol protocol = new ClassCardProtocol("braceletTeacherBoxConnect");
                protocol.put("version", "1.0");
                protocol.put("machine", getLocalMacAddressFromWifiInfo(getActivity()));
                protocol.put("type", "android");
                ClassCardMsgConnection.getInstance(getActivity()).connect(msgConnectUrl, protocol);
            }
        }, 2*1000);
    }

    // 读取 wlan0 的 MAC 地址，读不到时退回设备 ID
    public String getLocalMacAddressFromWifiInfo(Context context) {
        String macSerial = null;
        String str = "";
        try {
            // Runs cat on the sysfs file for wlan0; the loop keeps the first line read, trimmed,
            // and stops at end of stream.
            Process pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            for (; null != str; ) {
                str = input.readLine();
                if (str != null) {
                    macSerial = str.trim();// 去空格
                    break;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // A failed or empty read falls back to TelephonyManager.getDeviceId, so the result is the
        // device id on such devices.
        if (macSerial == null || "".equals(macSerial)) {
            TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = tm.getDeviceId();

            macSerial = deviceId;
        }
        return macSerial;

    }

    private void stopSearchDevice() {
        // Stops the LE scan that was started with txLeScanCallback.
        ExBleManager.getInstance().stopLeScan(txLeScanCallback);
    }

    /**
     * Callback handed to stopLeScan; onDestroy only stops scanning when it is non-null.
     */
    private ExBleManager.ExLeScanCallback txLeScanCallback;


    private void getAllWatcher() {
        // The box is identified by the local MAC, with "0" as the second argument; a null or empty
        // result leaves both MAC lists as they were.
        WebService.getInsance(getActivity()).getAllUserManagedByBox(new ObjectRequest<Users, QXResponse<List<Users>>>() {
            @Override
            public void onResponse(QXResponse<List<Users>> response) {
                super.onResponse(response);
                if (response.getResult() != null && response.getResult().size() != 0) {
                    // Both lists are cleared before refilling, so each successful reply replaces
                    // them; three users (a teacher with a watch, a student with one, a student
                    // without) give one attendance MAC and two heart/step MACs.
                    mSendMessageWathersMac.clear();
                    mSendMessageMacAddress.clear();
                    Log.d("xgw2", "response size:"+response.getResult().size());
                    for (int i = 0; i < response.getResult().size(); i++) {
                        if (response.getResult().get(i).getWatch() != null) {
                            Log.d("xgw2", "response sendMessage:"+response.getResult().get(i).getWatch().getName());
                        }
                        Log.d("xgw2", "response name:"+response.getResult().get(i).getName());

                        //考勤列表
                        if (response.getResult().get(i).getColUtype().equals("STUD") && response.getResult().get(i).getWatch() != null) {
                            mSendMessageWathersMac.add(response.getResult().get(i).getWatch().getMacAddress());
                        }

                        //心跳步数
                        if (response.getResult().get(i).getWatch() != null) {
                            mSendMessageMacAddress.add(response.getResult().get(i).getWatch().getMacAddress());
                        }
                    }

                }

            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged and the lists keep their earlier contents.
                super.onErrorResponse(error);
                Log.d("xgw2", "error:"+ error.getMessage());
            }
        }, getLocalMacAddressFromWifiInfo(getActivity()), "0");
    }

    private void onMessageBracelet(JsonProtocol protocol) {
        if (protocol.getCommand().equals("bracelet_text_message")) {
            Object macAddress = protocol.get("machine");
            String messageContent = (String) protocol.get("messageContent");

            if (protocol.has("messageUUID")) {
                String messageUuid = (String) protocol.get("messageUUID");
                if (macAddress != null && macAddress instanceof String) {
                }
            }
        } else if (protocol.getCommand().equals("braceletTeacherBoxConnect")) {
            // Only a connect reply carrying braceletMacs updates the table id and the attendance
            // list; classTableId 42 is stored as "42".
            if (protocol.has("braceletMacs")) {
                List<String> userMac = protocol.getArray("braceletMacs", String.class);


                if (protocol.has("classTableId")) {

                    timeTableId = ""+protocol.get("classTableId");

                }


                if (userMac != null && userMac.size() != 0) {
                    mAllNeedKaoqinWathersMac.clear();
                    mAllNeedKaoqinWathersMac.addAll(userMac);
                }

            }

            // stepInterval is applied only when it is a string: "10" sets stepsSendTime to 10, and
            // periodSteps restarts with a 10000 ms period; a non-numeric string makes parseInt
            // throw out of this handler.
            if (protocol.has("stepInterval")) {
                Object stepInterval = protocol.get("stepInterval");
                if (stepInterval != null && stepInterval instanceof String) {
                    stepsSendTime = Integer.parseInt((String)stepInterval);
                    periodSteps();
                }
            }
        }
    }

    /**
     * Same pattern as periodHeartRate, but it starts only when a reply supplies stepInterval,
     * sends no tableId and calls send with false as its second argument.
     */
    private void periodSteps() {
        try{
            if(mStepsTimer != null) {
                mStepsTimer.cancel();
                mStepsTimer = null;
            }
            mStepsTimer = new Timer();
            mStepsTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    // Each entry becomes a Healthy with its MAC and step count as a string;
                    // heartRate stays null.
                    ArrayList<Healthy> stepList = new ArrayList<>();
                    for(Map.Entry<String, Integer> entries:mStepsMap.entrySet()) {
                        Healthy steps = new Healthy();
                        steps.setMacAddress(entries.getKey());
                        steps.setStep(""+String.valueOf(entries.getValue()));
                        stepList.add(steps);
                    }
                    String stepJsonString =  JSON.toJSONString(stepList);
                    Log.d("xgw2", stepJsonString);
                    ClassCardProtocol jsonProtocol = new ClassCardProtocol("bracelet_sport_steps");
                    jsonProtocol.put("stepData", stepJsonString);
                    ClassCardMsgConnection.getInstance(getActivity()).send(jsonProtocol, false);
                }
            }, 0, stepsSendTime*1000);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops scanning, cancels both timers and disconnects only if monitoring was switched on
        // at some point; the timer threads would otherwise keep sending after the fragment is
        // gone.
        if (txLeScanCallback != null) {
            stopSearchDevice();
        }
        if (mHeartRateTimer != null) {
            mHeartRateTimer.cancel();
            mHeartRateTimer = null;
        }
        if (mStepsTimer != null) {
            mStepsTimer.cancel();
            mStepsTimer = null;
        }
        if (messageConnectListener != null) {
            ClassCardMsgConnection.getInstance(getActivity()).disconnect();
        }
    }

    @Override
    public boolean back() {
        // While monitoring, back is consumed and a confirmation dialog that cannot be cancelled is
        // shown; its left button finishes the fragment after 100 ms and the other callbacks do
        // nothing.
        boolean handled = true;
        if (isopen) {
            AlertDialog dialog = showPromptDialog("确定要退出监测?", true, new ExDialogUtils.OnDiaLogClickListener() {
                @Override
                public void onLeftButtonClick(AlertDialog dialog) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();

                        }
                    }, 100);

                }

                @Override
                public void onLeftButtonClick(AlertDialog dialog, String editTextInfo) {

                }

                @Override
                public void onRightButtonClick(AlertDialog dialog) {

                }

                @Override
                public void onRightButtonClick(AlertDialog dialog, String editTextInfo) {

                }
            });
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

        } else {
            // With monitoring off, the parent decides whether back is handled.
            handled = super.back();
        }
        return handled;
    }


    /**
     * Forwards every incoming message to onMessageBracelet; onError disconnects, waits five
     * seconds, empties both MAC lists, fetches the watchers again, re-adds this listener and
     * reconnects.
     */
    private class MessageConnectListener implements OnWSListener {
        @Override
        public void onMessage(JsonProtocol protocol) {
            onMessageBracelet(protocol);
        }

        @Override
        public void onConnect(boolean isReconnect) {

        }

        @Override
        public void onClose() {
        }

        @Override
        public void onError(String error) {
            ClassCardMsgConnection.getInstance(getActivity()).disconnect();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSendMessageWathersMac.clear();
                    mSendMessageMacAddress.clear();
                    getAllWatcher();
                    ClassCardMsgConnection.getInstance(getActivity()).addWSListener(messageConnectListener);
                    connectMessage();
                }
            }, 5 * 1000);
        }

        @Override
        public void onWarn(String warn) {
        }
    }

    public class OutdoorShouHuanAdapter extends EXBaseAdapter<JSONObject> {


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The holder is created with a freshly inflated row and is later taken back from the
            // reused view's tag.
            MyViewhodler holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(com.valdavio.littleant.teacher.R.layout.outdoor_shouhuan_item, parent, false);
                holder = new MyViewhodler();
                holder.text_class = (TextView) convertView.findViewById(com.valdavio.littleant.teacher.R.id.text_class);
                holder.text_courser = (TextView) convertView.findViewById(com.valdavio.littleant.teacher.R.id.text_course);
                convertView.setTag(holder);
            } else {
                holder = (MyViewhodler) convertView.getTag();
            }

            JSONObject item = getItem(position);
            // The clazz field is itself a JSON string and is parsed for every row drawn.
            JSONObject object = JSON.parseObject(item.getString("clazz"));
            String classname = object.getString("name");
            String courseItem = object.getString("courseItem");
            holder.text_class.setText(classname);
            // With an empty courseItem only the class name is set, and the text colours stay
            // whatever the reused view last had.
            if (!TextUtils.isEmpty(courseItem)) {
                holder.text_courser.setText(courseItem);

                String classname1 = object.getJSONObject("grade").getString("name");
                holder.text_courser.setText(classname);
                holder.text_class.setText(classname1);
                // A true status draws both texts dark (#333333), a false one grey (#A6A6A6),
                // matching the rows that onItemClick lets open.
                boolean statis = item.getBoolean("status");
                if (statis) {
                    holder.text_courser.setTextColor(Color.parseColor("#333333"));
                    holder.text_class.setTextColor(Color.parseColor("#333333"));
                } else {
                    holder.text_courser.setTextColor(Color.parseColor("#A6A6A6"));
                    holder.text_class.setTextColor(Color.parseColor("#A6A6A6"));
                }
            }

            return convertView;
        }

        public class MyViewhodler {
            TextView text_class;
            TextView text_courser;
        }
    }

    /**
     * Payload record for both timers: the heart-rate task fills only macAddress and heartRate, the
     * step task only macAddress and step, and fastjson turns the list into the stepData string.
     */
    private class Healthy {
        private String macAddress;
        private String step;
        private String heartRate;

        public String getMacAddress() {
            return macAddress;
        }

        public void setMacAddress(String macAddress) {
            this.macAddress = macAddress;
        }

        public String getStep() {
            return step;
        }

        public void setStep(String step) {
            this.step = step;
        }

        public String getHeartRate() {
            return heartRate;
        }

        public void setHeartRate(String heartRate) {
            this.heartRate = heartRate;
        }
    }
}
