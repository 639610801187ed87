/*
 * Runs a JavaFX window that connects to an MQTT broker with the Paho v5 client, sends print jobs
 * to printers and tracks the printers' replies. Every button click reaches handle(), which
 * connects, subscribes or builds a payload. A payload is either printer command bytes that Pos
 * writes into a MEMIO buffer or a JSON document carrying a base64 file, and it is published from a
 * worker thread to a topic named by a printer ID. Replies arrive on Paho's callback thread and are
 * posted to the FX thread, where handleRecvMessage splits them on semicolons and updates printer
 * rows, ticket rows and the list of publish topics. Ticket IDs link the two sides: a ticket row is
 * found or created by ID when a job is sent, and again when the printer reports it received or
 * printed. Work done off the FX thread reaches the UI through Platform.runLater, and a null
 * mqttClient marks the disconnected state.
 */
package com.bratatix.mqttprint;

import com.alibaba.fastjson.JSONObject;
import com.bratatix.mqttprint.print.MEMIO;
import com.bratatix.mqttprint.print.Pos;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.locks.ReentrantLock;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.eclipse.paho.mqttv5.client.IMqttToken;
import org.eclipse.paho.mqttv5.client.MqttCallback;
import org.eclipse.paho.mqttv5.client.MqttClient;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;

public class MainFrame implements Initializable, EventHandler<MouseEvent> {
    @FXML private TextField textFieldServerAddress;
    @FXML private TextField textFieldServerPort;
    @FXML private TextField textFieldUserName;
    @FXML private TextField textFieldPassword;

    @FXML private Button buttonStartMqttClient;
    @FXML private Button buttonStopMqttClient;

    @FXML private ComboBox comboBoxSubscribeTopic;
    @FXML private Button buttonSubscribe;
    @FXML private Button buttonUnsubscribe;

    @FXML private ComboBox comboBoxPublishTopic;
    /**
     * The QoS combo holds "0", "1" and "2" in that order, so its selected index is used directly
     * as the QoS level.
     */
    @FXML private ComboBox comboBoxPublishQos;
    @FXML private TextField textFieldPublishCopies;
    /**
     * When checked, every published copy uses the ID typed into textFieldManualSetTicketID instead
     * of a generated one, so all copies share one ticket row.
     */
    @FXML private CheckBox checkBoxManualSetTicketID;
    @FXML private TextField textFieldManualSetTicketID;
    @FXML private Button buttonPublish;
    @FXML private Button buttonShowPublishData;
    /**
     * The selected index of this combo, not its text, picks the branch in getPublishContent, so
     * the item order set in initialize must match switch cases 0 to 4.
     */
    @FXML private ComboBox comboBoxPublishContent;
    @FXML private TextArea textAreaPublishContent;

    @FXML private Button buttonPublishPDFIMG;
    @FXML private Button buttonSelectPDFIMGFile;
    @FXML private TextField textFieldSelectedPDFIMGFile;
    /**
     * Paper type and cut options are sent as their selected indexes in the PDF/image JSON, so
     * reordering the items changes the values sent.
     */
    @FXML private ComboBox comboBoxPaperType;
    @FXML private TextField textFieldPaperWidthMM;
    @FXML private TextField textFieldPaperHeightMM;
    @FXML private ComboBox comboBoxCutPaper;

    @FXML private TabPane tabPaneInfo;
    @FXML private ListView listViewCallMessage;
    @FXML private ListView listViewRecvMessage;
    /**
     * Columns of both tables are bound by position in initTableView, so the layout must declare
     * four columns in the order used there.
     */
    @FXML private TableView tableViewTicketInfo;
    @FXML private TableView tableViewPrinterInfo;



    /**
     * Null whenever no client exists. connectMqttClient replaces it on each connect, and
     * disconnectMqttClient sets it back to null, which isMqttClientConnected reads as
     * disconnected.
     */
    private MqttClient mqttClient;
    /**
     * Paho calls these methods on its own threads, so each one hands UI work to the FX thread. It
     * does so either directly through Platform.runLater or through showCallMessage and
     * handleRecvMessage, which post their own updates.
     */
    private MqttCallback mqttCallback = new MqttCallback() {
        @Override
        public void disconnected(MqttDisconnectResponse disconnectResponse) {
            String msgstr = "disconnected " + disconnectResponse.toString();
            showCallMessage(msgstr);
            // refreshMqttClientConnectionUi touches buttons, so it must run on the FX thread
            // rather than the Paho thread that reports the loss.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    refreshMqttClientConnectionUi();
                }
            });
        }
        @Override
        public void mqttErrorOccurred(MqttException exception) {
            String msgstr = "mqttErrorOccurred " + exception.toString();
            showCallMessage(msgstr);
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
                // The payload text is logged to the receive list first and then handed to
                // handleRecvMessage, which splits the same text on semicolons.
                String msgstr = topic + "\n" + message.toString() + "\n";
                showRecvMessage(msgstr);

                handleRecvMessage(message.toString());
        }
        @Override
        public void deliveryComplete(IMqttToken token) {
        }

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {

        }

        @Override
        public void authPacketArrived(int reasonCode, MqttProperties properties) {
            String msgstr = "authPacketArrived " + properties;
            showCallMessage(msgstr);
        }
    };
    /**
     * Taken from Utils.GetMacAddress() on connect and reused inside generated ticket IDs and the
     * hex preview; it is null before the first connect.
     */
    private String mqttClientID;

    /**
     * These are the backing lists of the two ListViews, and they are modified only inside
     * Platform.runLater callbacks.
     */
    private final ObservableList<String> listDataCallMessage  = FXCollections.observableArrayList();
    private final ObservableList<String> listDataRecvMessage  = FXCollections.observableArrayList();

    private final ObservableList<TicketInfoRow> tableDataTicketInfo  = FXCollections.observableArrayList();
    /**
     * Guards the find-or-create in getTicketInfoRow so that a lookup and the matching add happen
     * as one step.
     */
    private final ReentrantLock tableDataTicketInfoLock = new ReentrantLock();

    private final ObservableList<PrinterInfoRow> tableDataPrinterInfo  = FXCollections.observableArrayList();
    private final ReentrantLock tableDataPrinterInfoLock = new ReentrantLock();


    /**
     * Status topics that are subscribed automatically after each successful connect and also
     * offered in the subscribe combo; both use SubTopic_Qos.
     */
    private static final String SubTopic_PrintSuccess = "PrintSuccess";
    private static final String SubTopic_heartbeat = "heartbeat";
    private static final int SubTopic_Qos = 1;

    /**
     * Labels of the publish content combo. The text area listener compares against these labels,
     * while getPublishContent uses only their index.
     */
    private static final String PubContent_Text = "文本";
    private static final String PubContent_Barcode = "条码";
    private static final String PubContent_Qrcode = "二维码";
    private static final String PubContent_SamplePos58 = "58MM票据";
    private static final String PubContent_SamplePos80 = "80MM票据";

    /**
     * Fills the combos with their items and defaults, binds the lists and tables, and registers
     * this controller on every button. The connection-dependent button states are applied on a
     * later FX pulse.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        comboBoxSubscribeTopic.setItems(FXCollections.observableArrayList(
                new String[] {SubTopic_PrintSuccess, SubTopic_heartbeat}
        ));
        comboBoxSubscribeTopic.getSelectionModel().select(0);

        comboBoxPublishQos.setItems(FXCollections.observableArrayList(
                new String[] {"0", "1", "2"}
        ));
        // Index 2 makes QoS 2 the default for publishing.
        comboBoxPublishQos.getSelectionModel().select(2);

        comboBoxPublishContent.setItems(FXCollections.observableArrayList(
                new String[] {PubContent_Text, PubContent_Barcode, PubContent_Qrcode,
                    PubContent_SamplePos58, PubContent_SamplePos80}
        ));
        // Registered before the select(0) below, so the initial selection already fills the text
        // area with the sample text.
        comboBoxPublishContent.getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                if (PubContent_Text.compareTo((String)newValue) == 0) {
                    String str = "0123456789\n"
                            +"abcdefghijklmnopqrstuvwxyz\n"
                            +"ABCDEFGHIJKLMNOPQRSTUVWXYZ\n"
                            +"ΑΒΓΔΕΖΗΘΙΚ∧ΜΝΞΟ∏Ρ∑ΤΥΦΧΨΩ\n"
                            +"αβγδεζηθικλμνξοπρστυφχψω\n"
                            +"АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ\n"
                            +"абвгдеёжзийклмнопрстуфхцчшщъыьэюя\n"
                            +"ぁぃぅぇぉかきくけこんさしすせそたちつってとゐなにぬねのはひふへほゑまみむめもゃゅょゎを\n"
                            +"ァィゥヴェォカヵキクケヶコサシスセソタチツッテトヰンナニヌネノハヒフヘホヱマミムメモャュョヮヲ\n"
                            +"一二三四五六七八九十\n"
                            +"한세계를 놓고 말하면 당신은 한 사람이지만,단 한사람을 놓고 말하면 당신은 그라삼의 세계입니다.\n";
                    textAreaPublishContent.setText(str);
                } else if (PubContent_Barcode.compareTo((String)newValue) == 0) {
                    // Barcode and QR code share the same sample value; getPublishContent encodes
                    // whatever the text area holds at publish time.
                    textAreaPublishContent.setText("No.123456");
                } else if (PubContent_Qrcode.compareTo((String)newValue) == 0) {
                    textAreaPublishContent.setText("No.123456");
                } else {
                    // The two sample tickets build their content in code and ignore the text area,
                    // so it is cleared.
                    textAreaPublishContent.setText("");
                }
            }
        });
        comboBoxPublishContent.getSelectionModel().select(0);

        comboBoxPaperType.setItems(FXCollections.observableArrayList(
                new String[] {"自动", "连续纸", "间隙纸"}
        ));
        comboBoxPaperType.getSelectionModel().select(0);

        comboBoxCutPaper.setItems(FXCollections.observableArrayList(
                new String[] {"不切纸", "每页结束切", "文档结束切"}
        ));
        // Index 1 is the default cut option and is sent as cut_paper 1 in the PDF/image JSON.
        comboBoxCutPaper.getSelectionModel().select(1);

        // setup lists
        tabPaneInfo.getSelectionModel().select(0);
        listViewCallMessage.setItems(listDataCallMessage);
        listViewRecvMessage.setItems(listDataRecvMessage);

        // config tableview
        initTableView();

        // event handles
        buttonStartMqttClient.setOnMouseClicked(this);
        buttonStopMqttClient.setOnMouseClicked(this);
        buttonSubscribe.setOnMouseClicked(this);
        buttonUnsubscribe.setOnMouseClicked(this);
        buttonPublish.setOnMouseClicked(this);
        buttonShowPublishData.setOnMouseClicked(this);
        buttonSelectPDFIMGFile.setOnMouseClicked(this);
        buttonPublishPDFIMG.setOnMouseClicked(this);


        // Deferred to a later FX pulse. With mqttClient still null, the start button is the only
        // one left enabled.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                refreshMqttClientConnectionUi();
            }
        });
    }

    /**
     * Dispatches on the identity of the clicked button. Connect, disconnect, subscribe and the
     * dialogs run on the FX thread, while each publish click starts its own worker thread.
     */
    @Override
    public void handle(MouseEvent event) {
        if (event.getSource() == buttonStartMqttClient) {
            connectMqttClient();
            // The refresh reads isMqttClientConnected, so after a failed connect, which nulls
            // mqttClient, the start button stays enabled.
            refreshMqttClientConnectionUi();
        } else if (event.getSource() == buttonStopMqttClient) {
            disconnectMqttClient();
            refreshMqttClientConnectionUi();
        } else if (event.getSource() == buttonSubscribe) {
            String subTopic = comboBoxSubscribeTopic.getValue().toString();
            // Subscriptions made from this button use the fixed SubTopic_Qos, not the publish QoS
            // combo.
            subscribeTopic(subTopic, SubTopic_Qos);
        } else if (event.getSource() == buttonUnsubscribe) {
            String subTopic = comboBoxSubscribeTopic.getValue().toString();
            unsubscribeTopic(subTopic);
        } else if (event.getSource() == buttonPublish) {
            // Objects.toString keeps a missing topic as null, and publishDataAndUpdateUI then
            // skips the publish for each copy without error.
            String pubTopic = Objects.toString(comboBoxPublishTopic.getValue(), null);
            // Content is built here on the FX thread because getPublishContent reads the combo and
            // text area; the worker only reuses these bytes.
            byte[] pubContent = getPublishContent();
            int pubQos = comboBoxPublishQos.getSelectionModel().getSelectedIndex();

            // A blank or non-numeric copies field keeps the default of 1 after the stack trace is
            // printed, and zero or a negative count makes the loop send nothing.
            int pubCopies = 1;
            try {
                pubCopies = Integer.parseInt(textFieldPublishCopies.getText());
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
            final int finalPubCopies = pubCopies;

            // The button stays disabled until the worker posts the re-enable, so this button
            // cannot start a second loop while one is running.
            buttonPublish.setDisable(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The loop stops early once the connection drops. For example, with copies 3
                    // and a disconnect after the first send, only ticket 1/3 goes out.
                    for (int i = 0;  i < finalPubCopies && isMqttClientConnected(); ++i) {
                        String TicketID = generateTicketID(i, finalPubCopies);
                        // Each copy is wrapped separately because the ticket ID is part of the
                        // wrapped payload.
                        byte[] pubData = MqttPrintWrapper.WrapPrintContent("".getBytes(), TicketID.getBytes(), false, false, pubContent);
                        publishDataAndUpdateUI(pubTopic, pubData, pubQos, TicketID);
                    }

                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            buttonPublish.setDisable(false);
                        }
                    });
                }
            }).start();

        } else if (event.getSource() == buttonShowPublishData) {
            byte[] pubContent = getPublishContent();
            // The preview wraps the content with serial "1/1" and the current time, so its ticket
            // ID and bytes can differ from what an actual publish sends.
            String str = getPublishContentDataHexString(pubContent, "1/1");

            final TextArea textArea = new TextArea();
            textArea.setText(str);

            Stage dialog = new Stage();
            // Application-modal, so the main window takes no input until this hex view is closed.
            dialog.initModality(Modality.APPLICATION_MODAL);
            Scene dialogScene = new Scene(textArea, 400, 400);
            dialog.setScene(dialogScene);
            dialog.show();
        } else if (event.getSource() == buttonSelectPDFIMGFile) {
            final FileChooser fileChooser = new FileChooser();
            // The filter limits the chooser to the three extensions that the publish branch maps
            // to a data_type.
            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("PDF/IMAGE", "*.pdf", "*.png", "*.bmp")
            );
            // A null result means the dialog was cancelled, and the previous path is kept.
            File selectedFile = fileChooser.showOpenDialog(null);
            if (selectedFile != null) {
                textFieldSelectedPDFIMGFile.setText(selectedFile.getAbsolutePath());
            }
        } else if (event.getSource() == buttonPublishPDFIMG) {
            int pubQos = comboBoxPublishQos.getSelectionModel().getSelectedIndex();
            int pubCopies = 1;
            try {
                pubCopies = Integer.parseInt(textFieldPublishCopies.getText());
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
            final int finalPubCopies = pubCopies;

            String pubTopic = Objects.toString(comboBoxPublishTopic.getValue(), null);


            // Both stay null if reading fails or the extension is none of the three. The check
            // below then reports a read failure before anything is sent.
            String data_base64 = null;
            String data_type = null;
            try {
                String fileName = textFieldSelectedPDFIMGFile.getText();
                byte[] fileData = Utils.ReadFileBytes(fileName);
                // The whole file is encoded once, and the same base64 string goes into every copy.
                data_base64 = new String(Utils.EncodeBytesToBase64(fileData));

                // The name is lower-cased before matching, so "A.PDF" also maps to pdf.
                if (fileName.toLowerCase(Locale.CHINA).endsWith(".pdf"))  {
                    data_type = "pdf";
                } else if (fileName.toLowerCase(Locale.CHINA).endsWith(".png"))  {
                    data_type = "png";
                } else if (fileName.toLowerCase(Locale.CHINA).endsWith(".bmp"))  {
                    data_type = "bmp";
                }
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
            if (data_base64 == null || data_base64.isEmpty() || data_type == null) {
                showCallMessage("Failed read file");
                return;
            }

            final String final_data_type = data_type;
            final String final_data_base64 = data_base64;

            int paper_type = comboBoxPaperType.getSelectionModel().getSelectedIndex();
            // Width and height are parsed outside any try, so the fields must hold integers;
            // surrounding spaces are removed first.
            int paper_width_mm = Integer.parseInt(textFieldPaperWidthMM.getText().trim());
            int paper_height_mm = Integer.parseInt(textFieldPaperHeightMM.getText().trim());
            int cut_paper = comboBoxCutPaper.getSelectionModel().getSelectedIndex();

            buttonPublishPDFIMG.setDisable(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0;  i < finalPubCopies && isMqttClientConnected(); ++i) {
                        String TicketID = generateTicketID(i, finalPubCopies);

                        // Each copy gets a fresh JSON object, so only ticket_id differs between
                        // copies. The other fields come from values captured on the FX thread
                        // before the worker started.
                        JSONObject json = new JSONObject();
                        json.put("ticket_id", TicketID);
                        json.put("data_type", final_data_type);
                        json.put("data_base64", final_data_base64);
                        json.put("paper_type", paper_type);
                        json.put("paper_width_mm", paper_width_mm);
                        json.put("paper_height_mm", paper_height_mm);
                        json.put("cut_paper", cut_paper);
                        String jsonString = json.toString();

                        // The JSON text is published as it is, without the MqttPrintWrapper
                        // wrapping used for command content.
                        byte[] pubData = jsonString.getBytes();
                        publishDataAndUpdateUI(pubTopic, pubData, pubQos, TicketID);
                    }

                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            buttonPublishPDFIMG.setDisable(false);
                        }
                    });
                }
            }).start();

        }
    }

    /**
     * Builds the broker URI, creates a new client keyed by the MAC-derived client ID, connects,
     * and then subscribes to both status topics. It returns whether the client reports itself
     * connected.
     */
    private boolean connectMqttClient() {
        try {
            String ip = textFieldServerAddress.getText();
            String port = textFieldServerPort.getText();
            String username = textFieldUserName.getText();
            String password = textFieldPassword.getText();
            String sslType = "";

            String serverURI = null;
            // Could use "ssl://"
            if (!sslType.isEmpty()) {
                serverURI = "ssl://" + ip + ":" + port;
            } else {
                serverURI = "tcp://" + ip + ":" + port;
            }

            mqttClientID = Utils.GetMacAddress();
            mqttClient = new MqttClient(serverURI, mqttClientID);
            MqttConnectionOptions connOpts = new MqttConnectionOptions();
            // A clean start discards any stored session. 4294967295 is the largest MQTT 5 session
            // expiry interval, which the protocol treats as a session that does not expire.
            connOpts.setCleanStart(true);
            connOpts.setSessionExpiryInterval(4294967295L);
            connOpts.setUserName(username);
            // The password field text is sent as UTF-8 bytes, so an empty field sends an empty
            // password.
            connOpts.setPassword(password.getBytes(StandardCharsets.UTF_8));

            if ("two".equals(sslType)) {
                String rootCrtPath = "D:\\devuser\\coding_01\\item\\librarys\\mosquitto\\mosquitto-2.0.14\\mosquitto_doc\\certificates\\ca.crt";
                String clientCrtPath = "D:\\devuser\\coding_01\\item\\librarys\\mosquitto\\mosquitto-2.0.14\\mosquitto_doc\\certificates\\client.crt";
                String clientKeyPath = "D:\\devuser\\coding_01\\item\\librarys\\mosquitto\\mosquitto-2.0.14\\mosquitto_doc\\certificates\\client.key";
                String clientPassword = "<client-key-password>";
                String sslProtocol = "TLSv1.2";
                connOpts.setSocketFactory(SslUtil.getSocketFactory(rootCrtPath, clientCrtPath, clientKeyPath, clientPassword, sslProtocol));
            } else if ("one".equals(sslType)) {
                String rootCrtPath = "D:\\devuser\\coding_01\\item\\librarys\\mosquitto\\mosquitto-2.0.14\\mosquitto_doc\\certificates\\ca.crt";
                String sslProtocol = "TLSv1.2";
                connOpts.setSocketFactory(SslUtil.getSocketFactorySingle(rootCrtPath, sslProtocol));
            } else {
                // no socket factory is needed
            }

            showCallMessage("ClientID: " + mqttClientID);
            showCallMessage("Connecting... " + serverURI);
            // The callback is set before connect so that no early message or disconnect goes
            // unreported.
            mqttClient.setCallback(mqttCallback);
            mqttClient.connect(connOpts);
            showCallMessage("Connected");

            // Subscribing right after connect lets printer status and print results arrive without
            // a click. A failed subscribe is only logged and does not fail the connect.
            subscribeTopic(SubTopic_PrintSuccess, SubTopic_Qos);
            subscribeTopic(SubTopic_heartbeat, SubTopic_Qos);

            return mqttClient.isConnected();
        } catch (Throwable tr) {
            showCallMessage("connectMqttClient Failed. " + tr.toString());
            tr.printStackTrace();

            disconnectMqttClient();
            return false;
        }
    }

    /**
     * Disconnects if a client exists and clears the reference even when disconnect throws, so the
     * next connect starts from a new client.
     */
    public void disconnectMqttClient() {
        try {
            if (mqttClient != null) {
                showCallMessage("Disconnecting...");
                mqttClient.disconnect();
                showCallMessage("Disconnected");
            }
        } catch (Throwable tr) {
            showCallMessage("disconnectMqttClient Failed. " + tr.toString());
            tr.printStackTrace();
        }
        mqttClient = null;
    }

    /**
     * Null-safe connection check used by the UI refresh and by both publish loops; any exception
     * counts as disconnected.
     */
    private boolean isMqttClientConnected() {
        try {
            if (mqttClient == null) {
                return false;
            } else {
                return mqttClient.isConnected();
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
            return false;
        }
    }

    /**
     * Must run on the FX thread. When disconnected it enables only the start button; when
     * connected it enables every other button. It then moves focus to the button that changes the
     * connection state.
     */
    private void refreshMqttClientConnectionUi() {
        boolean connected = isMqttClientConnected();

        buttonStartMqttClient.setDisable(connected);
        buttonStopMqttClient.setDisable(!connected);

        buttonSubscribe.setDisable(!connected);
        buttonUnsubscribe.setDisable(!connected);

        buttonPublish.setDisable(!connected);
        buttonShowPublishData.setDisable(!connected);

        buttonPublishPDFIMG.setDisable(!connected);

        if (!connected) {
            buttonStartMqttClient.requestFocus();
        } else {
            buttonStopMqttClient.requestFocus();
        }
    }

    /**
     * Returns false after logging when the subscribe throws, including when no client exists.
     * Callers do not check the result, so the log is the only trace.
     */
    private boolean subscribeTopic(String topic, int qos) {
        try {
            showCallMessage("Subscribing... " + topic + " with qos " + qos);
            mqttClient.subscribe(topic, qos);
            showCallMessage("Subscribed " + topic);
            return true;
        } catch (Throwable tr) {
            showCallMessage("Subscribe Failed. " + tr.toString());
            tr.printStackTrace();
        }
        return false;
    }

    private boolean unsubscribeTopic(String topic) {
        try {
            showCallMessage("Unsubscribing... " + topic);
            mqttClient.unsubscribe(topic);
            showCallMessage("Unsubscribed " + topic);
            return true;
        } catch (Throwable tr) {
            showCallMessage("Unsubscribe Failed " + tr.toString());
            tr.printStackTrace();
        }
        return false;
    }

    /**
     * Publishes without the retain flag, so the broker does not keep the job for later
     * subscribers. A failure is logged and returns false.
     */
    private boolean publishTopic(String topic, byte[] data, int qos) {
        try {
            showCallMessage("Publishing " + data.length + " bytes to " + topic + " with qos " + qos);
            mqttClient.publish(topic, data, qos, false);
            showCallMessage("Published to " + topic);
            return true;
        } catch (Throwable tr) {
            showCallMessage("Publish Failed " + tr.toString());
            tr.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the trimmed manual ID when the box is checked. Otherwise, for example, i 0 and
     * copies 3 give "1/3 <clientID> <timestamp>", so copies differ by number and time. It is
     * called on the publish worker thread and reads the check box and text field there.
     */
    private String generateTicketID(int i, int copies) {
        if (checkBoxManualSetTicketID.isSelected()) {
            return textFieldManualSetTicketID.getText().trim();
        } else {
            return (i + 1) + "/" + copies + " " + mqttClientID + " " + Utils.GetTimestamp();
        }
    }

    /**
     * Publishes only when a topic is set, then records the send time in the ticket row. That row
     * is created at this point if the printer has not yet reported on the ticket.
     */
    private boolean publishDataAndUpdateUI(String topic, byte[] data, int qos, String TicketID) {
        if (topic != null && !topic.isEmpty()) {
            System.out.println("Publish topic " + topic + " qos " + qos + " ticket " + TicketID);
            if (publishTopic(topic, data, qos)) {
                // The table shows the rows, so they are added and changed on the FX thread only.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        TicketInfoRow ticketInfoRow = getTicketInfoRow(TicketID);
                        ticketInfoRow.setAppSended(Utils.GetTimestamp());
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the same kind of wrapped payload a publish sends and renders it as a hex string for
     * the preview dialog.
     */
    private String getPublishContentDataHexString(byte[] content, String serialNumber) {
        String ReciptID = serialNumber + " " + mqttClientID + " " + Utils.GetTimestamp();
        byte[] pubData = MqttPrintWrapper.WrapPrintContent("".getBytes(), ReciptID.getBytes(), false, false, content);
        return Utils.GetHexString(pubData);
    }

    /**
     * Creates a fresh in-memory sink on each call, lets Pos write commands into it for the
     * selected content type, and returns the collected bytes. With no selection, no command is
     * written.
     */
    private byte[] getPublishContent() {
        MEMIO mPrinterIO = new MEMIO();
        Pos mPos = new Pos();
        mPos.SetPrintIO(mPrinterIO);

        int contentType = comboBoxPublishContent.getSelectionModel().getSelectedIndex();

        switch (contentType) {
            case 0:
            {
                mPos.SetMultiByteMode();
                // Multi-byte mode with UTF-8 encoding is set before PrintTextInUTF8 so that the
                // mixed-script sample text is sent as UTF-8.
                mPos.SetMultiByteEncoding(Pos.TEXT_MULTIBYTEMODE_ENCODING_UTF8);
                mPos.PrintTextInUTF8(textAreaPublishContent.getText() + "\r\n");
                mPos.FeedAndHalfCutPaper();
                break;
            }

            case 1:
            {
                // Code 128 with unit width 3, height 60 and the readable text below the bars; the
                // text area content is the encoded value.
                mPos.SetBarcodeUnitWidth(3);
                mPos.SetBarcodeReadableTextPosition(Pos.BARCODE_READABLETEXTPOSITION_BELOW_BARCODE);
                mPos.SetBarcodeHeight(60);
                mPos.PrintBarcode(Pos.BARCODE_TYPE_CODE128, textAreaPublishContent.getText());
                mPos.FeedAndHalfCutPaper();
                break;
            }

            case 2:
            {
                mPos.SetBarcodeUnitWidth(6);
                // Unit width 6 sizes the QR modules. Error correction level L gives the most data
                // capacity for a given symbol size.
                mPos.PrintQRCode(0, Pos.QRCODE_ECC_L, textAreaPublishContent.getText());
                mPos.FeedAndHalfCutPaper();
                break;
            }

            case 3:
            case 4:
            {
                // Index 3, the 58MM item, uses width 384 and index 4, the 80MM item, uses 576.
                // Every right-aligned price below is positioned from this width.
                int paperWidth = contentType == 3 ? 384 : 576;
                // The reset at the start clears settings left by earlier commands, and the
                // matching reset at the end returns the printer to defaults after the cut.
                mPos.ResetPrinter();
                mPos.SetMultiByteMode();
                mPos.SetMultiByteEncoding(Pos.TEXT_MULTIBYTEMODE_ENCODING_UTF8);

                mPos.PrintTextInUTF8("123xxstreet,xxxcity,xxxxstate\r\n");

                mPos.SetAlignment(Pos.ALIGNMENT_RIGHT);
                mPos.PrintTextInUTF8("TEL 9999-99-9999  C#2\r\n");

                mPos.SetAlignment(Pos.ALIGNMENT_HCENTER);
                mPos.SetAsciiTextFontType(Pos.ASCIITEXTFONTTYPE_B);
                mPos.PrintTextInUTF8(Utils.GetTimestamp());
                mPos.FeedLine(2);
                mPos.SetAlignment(Pos.ALIGNMENT_LEFT);
                mPos.SetAsciiTextFontType(Pos.ASCIITEXTFONTTYPE_A);
                mPos.PrintTextInUTF8("apples");
                // Each price starts 12 position units per character before the right edge.
                // "$10.00" has 6 characters, so on the 58MM ticket it starts at 384 - 72 = 312,
                // and seven-character prices use 84.
                mPos.SetHorizontalAbsolutePrintPosition(paperWidth - 72);
                mPos.PrintTextInUTF8("$10.00");
                mPos.FeedLine(1);

                mPos.PrintTextInUTF8("grapes");
                mPos.SetHorizontalAbsolutePrintPosition(paperWidth - 72);
                mPos.PrintTextInUTF8("$20.00");
                mPos.FeedLine(1);

                mPos.PrintTextInUTF8("bananas");
                mPos.SetHorizontalAbsolutePrintPosition(paperWidth - 72);
                mPos.PrintTextInUTF8("$30.00");
                mPos.FeedLine(1);

                mPos.PrintTextInUTF8("lemons");
                mPos.SetHorizontalAbsolutePrintPosition(paperWidth - 72);
                mPos.PrintTextInUTF8("$40.00");
                mPos.FeedLine(1);

                mPos.PrintTextInUTF8("oranges");
                mPos.SetHorizontalAbsolutePrintPosition(paperWidth - 84);
                mPos.PrintTextInUTF8("$100.00");
                mPos.FeedLine(2);
                mPos.SetTextBold(true);
                mPos.PrintTextInUTF8("Before adding tax");
                mPos.SetHorizontalAbsolutePrintPosition(paperWidth - 84);
                mPos.PrintTextInUTF8("$200.00");
                mPos.FeedLine(1);
                mPos.SetTextBold(false);

                mPos.PrintTextInUTF8("tax 5.0%");
                mPos.SetHorizontalAbsolutePrintPosition(paperWidth - 72);
                mPos.PrintTextInUTF8("$10.00");
                mPos.FeedLine(1);
                // The FeedDot(12) calls around the separator, drawn from 0 to 200 with thickness
                // 2, add space above and below it.
                mPos.FeedDot(12);
                mPos.PrintHorizontalLineSpecifyThickness(0, 200, 2);
                mPos.FeedDot(12);
                mPos.SetTextBold(true);
                // The total line is scaled. The 168 offset below is twice the 84 used for a
                // seven-character price at normal scale, in step with SetTextScale(1, 0).
                mPos.SetTextScale(1, 0);
                mPos.PrintTextInUTF8("total");
                mPos.SetHorizontalAbsolutePrintPosition(paperWidth - 168);
                mPos.PrintTextInUTF8("$190.00");
                mPos.FeedLine(1);
                // Scale and bold are switched back so the lines after the total print at normal
                // size and weight.
                mPos.SetTextScale(0, 0);
                mPos.SetTextBold(false);

                mPos.PrintTextInUTF8("Customer's payment");
                mPos.SetHorizontalAbsolutePrintPosition(paperWidth - 84);
                mPos.PrintTextInUTF8("$200.00");
                mPos.FeedLine(1);
                mPos.PrintTextInUTF8("Change");
                mPos.SetHorizontalAbsolutePrintPosition(paperWidth - 72);
                mPos.PrintTextInUTF8("$10.00");
                mPos.FeedLine(1);

                // Both codes at the end are centred and encode the same value; unit width is set
                // separately for each code.
                mPos.SetAlignment(Pos.ALIGNMENT_HCENTER);
                mPos.SetBarcodeUnitWidth(3);
                mPos.SetBarcodeHeight(60);
                mPos.SetBarcodeReadableTextFontType(Pos.BARCODE_READABLETEXTFONTTYPE_STANDARD);
                mPos.SetBarcodeReadableTextPosition(Pos.BARCODE_READABLETEXTPOSITION_BELOW_BARCODE);
                mPos.PrintBarcode(Pos.BARCODE_TYPE_UPCA, "12345678901");
                mPos.SetBarcodeUnitWidth(6);
                mPos.PrintQRCode(0, Pos.QRCODE_ECC_L, "12345678901");

                mPos.FeedAndHalfCutPaper();
                mPos.ResetPrinter();

                break;
            }

            default: {
                break;
            }
        }

        // Returns whatever the Pos calls above wrote into this MEMIO instance.
        return mPrinterIO.GetWriteBuffer();
    }

    /**
     * Callable from any thread. The timestamped line is printed at once, while the list add is
     * posted to the FX thread, so lines appear in the order they were posted.
     */
    private void showCallMessage(final String message) {
        final String msgstr = Utils.GetTimestamp() + " " +  message + "\n";
        System.out.print(msgstr);
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    listDataCallMessage.add(msgstr);
                } catch (Throwable tr) {
                    tr.printStackTrace();
                }
            }
        });
    }

    /**
     * Follows the same pattern as showCallMessage, for payloads received on subscribed topics.
     */
    private void showRecvMessage(final String message) {
        final String msgstr = Utils.GetTimestamp() + " " + message + "\n";
        System.out.print(msgstr);
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    listDataRecvMessage.add(msgstr);
                } catch (Throwable tr) {
                    tr.printStackTrace();
                }
            }
        });
    }

    /**
     * Parses a semicolon-separated status line on the FX thread. Field 0 is the packet type, field
     * 1 the printer ID in brackets, and the remaining fields depend on the type. Any parse error
     * is printed and the message is ignored.
     */
    private void handleRecvMessage(final String message) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    System.out.println("handleRecvMessage " + message);
                    String[] dataList = message.split(";");
                    // A message with fewer than two fields cannot name a printer, so it is
                    // dropped; for example, text with no semicolon splits into one field.
                    if (dataList == null || dataList.length < 2) {
                        return;
                    }

                    int PacketType = Integer.parseInt(dataList[0]);
                    // Brackets are removed, so "[P1]" becomes "P1". The bare ID serves as both the
                    // publish topic and the printer row key.
                    String PrinterID = dataList[1].replace("[", "").replace("]","");
                    if (PrinterID == null || PrinterID.isEmpty()) {
                        return;
                    }

                    // Every reporting printer becomes a publish target before its type is checked,
                    // including types not handled below.
                    addPrinterIDToComboBoxPublishTopic(PrinterID);

                    switch (PacketType) {
                        case 0: {
                            // Offline
                            if (dataList.length >= 2) {
                                // Offline messages carry no time field that is read here, so the
                                // app's own clock stamps the change.
                                String Time = Utils.GetTimestamp();

                                PrinterInfoRow printerInfoRow = getPrinterInfoRow(PrinterID);
                                printerInfoRow.setOnlineStatus("离线 " + Time);
                            }
                            break;
                        }

                        case 1: {
                            // Boot
                            if (dataList.length >= 8) {
                                // The status field is read as hex and printed back in canonical
                                // form, so "000A" becomes "0xa". A non-hex field throws, and the
                                // rest of the message is skipped.
                                String STATUS = "0x" + Integer.toHexString(Integer.parseInt(dataList[2], 16));
                                // Boot uses status at field 2, MAC at field 6 and the printer's
                                // own time at field 7; fields 3 to 5 are not read.
                                String MAC = dataList[6];
                                String Time = dataList[7];

                                PrinterInfoRow printerInfoRow = getPrinterInfoRow(PrinterID);
                                printerInfoRow.setPrinterMAC(MAC);
                                printerInfoRow.setOnlineStatus("在线 " + Time);
                                printerInfoRow.setPrinterStatus("状态:" + STATUS);
                            }
                            break;
                        }

                        case 2: {
                            // Status
                            if (dataList.length >= 6) {
                                // Status needs six fields: status at 2, GPRS signal at 3,
                                // temperature at 4 and printer time at 5, all combined into one
                                // display string.
                                String STATUS = "0x" + Integer.toHexString(Integer.parseInt(dataList[2], 16));
                                String GPRSdbm = dataList[3];
                                String Temperature = dataList[4];
                                String Time = dataList[5];

                                PrinterInfoRow printerInfoRow = getPrinterInfoRow(PrinterID);
                                printerInfoRow.setPrinterStatus("时间:" + Time + " GPRS信号:" + GPRSdbm + " 温度:" + Temperature + " 状态:" + STATUS);
                            }
                            break;
                        }

                        case 3: {
                            // Received
                            if (dataList.length >= 4) {
                                String Time = Utils.GetTimestamp();
                                // The printer echoes the ticket ID with a "-Received" suffix.
                                // Removing the suffix finds the row created when the job was
                                // published instead of adding a new one.
                                String TicketID = dataList[3].replace("-Received", "");

                                TicketInfoRow ticketInfoRow = getTicketInfoRow(TicketID);
                                ticketInfoRow.setPrinterReceived(Time);
                            }
                            break;
                        }

                        case 4: {
                            // Printed
                            if (dataList.length >= 4) {
                                // The printed time is the app's own receive time, not a time sent
                                // by the printer.
                                String Time = Utils.GetTimestamp();
                                String TicketID = dataList[3];

                                TicketInfoRow ticketInfoRow = getTicketInfoRow(TicketID);
                                ticketInfoRow.setPrinterPrinted(Time);
                            }
                            break;
                        }
                    }


                } catch (Throwable tr) {
                    tr.printStackTrace();
                }
            }
        });
    }

    /**
     * Adds each new printer ID only once. The first item is selected only when nothing is selected
     * yet, so a choice the user has made is not replaced.
     */
    private void addPrinterIDToComboBoxPublishTopic(String PrinterID) {
        if (!comboBoxPublishTopic.getItems().contains(PrinterID)) {
            comboBoxPublishTopic.getItems().add(PrinterID);
            if (comboBoxPublishTopic.getSelectionModel().getSelectedIndex() < 0) {
                comboBoxPublishTopic.getSelectionModel().select(0);
            }
        }
    }

    // Ticket信息表格的行元素
    public static class TicketInfoRow {
        /**
         * Each value is a property exposed through an xxxProperty() method, so
         * PropertyValueFactory can bind it and the table redraws when a setter runs.
         */
        private final StringProperty ticketID = new SimpleStringProperty();
        private final StringProperty appSended = new SimpleStringProperty();
        private final StringProperty printerReceived = new SimpleStringProperty();
        private final StringProperty printerPrinted = new SimpleStringProperty();

        public StringProperty ticketIDProperty() { return ticketID; }
        public String getTicketID() { return ticketID.get(); }
        public void setTicketID(String s) { ticketID.set(s); }

        public StringProperty appSendedProperty() { return appSended; }
        public String getAppSended() { return appSended.get(); }
        public void setAppSended(String s) { appSended.set(s); }

        public StringProperty printerReceivedProperty() { return printerReceived; }
        public String getPrinterReceived() { return printerReceived.get(); }
        public void setPrinterReceived(String s) { printerReceived.set(s); }

        public StringProperty printerPrintedProperty() { return printerPrinted; }
        public String getPrinterPrinted() { return printerPrinted.get(); }
        public void setPrinterPrinted(String s) { printerPrinted.set(s); }
    }

    // 打印机信息表格的行元素
    public static class PrinterInfoRow {
        /**
         * Rows are keyed by printerID; the other three properties are filled from boot, status and
         * offline messages.
         */
        private final StringProperty printerID = new SimpleStringProperty();
        private final StringProperty printerMAC = new SimpleStringProperty();
        private final StringProperty onlineStatus = new SimpleStringProperty();
        private final StringProperty printerStatus = new SimpleStringProperty();

        public StringProperty printerIDProperty() { return printerID; }
        public String getPrinterID() { return printerID.get(); }
        public void setPrinterID(String s) { printerID.set(s); }

        public StringProperty printerMACProperty() { return printerMAC; }
        public String getPrinterMAC() { return printerMAC.get(); }
        public void setPrinterMAC(String s) { printerMAC.set(s); }

        public StringProperty onlineStatusProperty() { return onlineStatus; }
        public String getOnlineStatus() { return onlineStatus.get(); }
        public void setOnlineStatus(String s) { onlineStatus.set(s); }

        public StringProperty printerStatusProperty() { return printerStatus; }
        public String getPrinterStatus() { return printerStatus.get(); }
        public void setPrinterStatus(String s) { printerStatus.set(s); }
    }

    // 初始化表格
    private void initTableView() {
        // Ticket信息表格
        tableViewTicketInfo.setItems(tableDataTicketInfo);
        // The casts assume the ticket table's first four columns are ID, send time, received time
        // and printed time. PropertyValueFactory finds ticketIDProperty() and the others from
        // these names.
        ObservableList<TableColumn> ticketInfoColumns = tableViewTicketInfo.getColumns();
        ((TableColumn<TicketInfoRow, String>)ticketInfoColumns.get(0)).setCellValueFactory(new PropertyValueFactory<TicketInfoRow, String>("ticketID"));
        ((TableColumn<TicketInfoRow, String>)ticketInfoColumns.get(1)).setCellValueFactory(new PropertyValueFactory<TicketInfoRow, String>("appSended"));
        ((TableColumn<TicketInfoRow, String>)ticketInfoColumns.get(2)).setCellValueFactory(new PropertyValueFactory<TicketInfoRow, String>("printerReceived"));
        ((TableColumn<TicketInfoRow, String>)ticketInfoColumns.get(3)).setCellValueFactory(new PropertyValueFactory<TicketInfoRow, String>("printerPrinted"));

        // 打印机信息表格
        tableViewPrinterInfo.setItems(tableDataPrinterInfo);
        ObservableList<TableColumn> printerInfoColumns = tableViewPrinterInfo.getColumns();

        ((TableColumn<PrinterInfoRow, String>)printerInfoColumns.get(0)).setCellValueFactory(new PropertyValueFactory<PrinterInfoRow, String>("printerID"));
        ((TableColumn<PrinterInfoRow, String>)printerInfoColumns.get(1)).setCellValueFactory(new PropertyValueFactory<PrinterInfoRow, String>("printerMAC"));
        ((TableColumn<PrinterInfoRow, String>)printerInfoColumns.get(2)).setCellValueFactory(new PropertyValueFactory<PrinterInfoRow, String>("onlineStatus"));
        ((TableColumn<PrinterInfoRow, String>)printerInfoColumns.get(3)).setCellValueFactory(new PropertyValueFactory<PrinterInfoRow, String>("printerStatus"));
    }

    // 取得指定TicketID行，如果没有，就新建一个，然后返回。
    private TicketInfoRow getTicketInfoRow(String TicketID) {
        // Linear find-or-create keyed by ticket ID. Repeated IDs, such as one manual ID used on
        // many copies, always return the first matching row.
        TicketInfoRow row = null;
        tableDataTicketInfoLock.lock();
        for (TicketInfoRow ticketInfoRow : tableDataTicketInfo) {
            // The match is exact, so an ID with the "-Received" suffix would make a separate row;
            // that is why callers strip the suffix before lookup.
            if (ticketInfoRow.ticketID.get().compareTo(TicketID) == 0) {
                row = ticketInfoRow;
                break;
            }
        }
        if (row == null) {
            TicketInfoRow ticketInfoRow = new TicketInfoRow();
            ticketInfoRow.setTicketID(TicketID);
            tableDataTicketInfo.add(ticketInfoRow);
            row = ticketInfoRow;
        }
        tableDataTicketInfoLock.unlock();
        return row;
    }

    // 取得指定PrinterID行，如果没有，就新建一个，然后返回。
    private PrinterInfoRow getPrinterInfoRow(String PrinterID) {
        // Same find-or-create as getTicketInfoRow, keyed by the bracket-stripped printer ID.
        PrinterInfoRow row = null;
        tableDataPrinterInfoLock.lock();
        for (PrinterInfoRow printerInfoRow : tableDataPrinterInfo) {
            if (printerInfoRow.printerID.get().compareTo(PrinterID) == 0) {
                row = printerInfoRow;
                break;
            }
        }
        if (row == null) {
            PrinterInfoRow printerInfoRow = new PrinterInfoRow();
            printerInfoRow.setPrinterID(PrinterID);
            tableDataPrinterInfo.add(printerInfoRow);
            row = printerInfoRow;
        }
        tableDataPrinterInfoLock.unlock();
        return row;
    }

}
