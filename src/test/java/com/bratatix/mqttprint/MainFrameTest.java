package com.bratatix.mqttprint;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.eclipse.paho.mqttv5.client.IMqttMessageListener;
import org.eclipse.paho.mqttv5.client.MqttClient;
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.eclipse.paho.mqttv5.common.MqttSubscription;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opens the real window through Main.start against the mosquitto on localhost:1883 and clicks its
 * buttons. The test's own MQTT client plays printer P1.
 */
class MainFrameTest {
    private static final String PRINTER = "P1";

    private Stage stage;
    private MqttClient printer;
    private final BlockingQueue<MqttMessage> jobs = new LinkedBlockingQueue<>();

    @BeforeAll
    static void startFx() {
        Platform.startup(() -> { });
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void openWindowAndPrinter() throws Exception {
        fx(() -> {
            stage = new Stage();
            new Main().start(stage);
            return null;
        });
        printer = new MqttClient("tcp://localhost:1883", "test-printer", new MemoryPersistence());
        printer.connect();
        printer.subscribe(new MqttSubscription[] {new MqttSubscription(PRINTER, 2)},
                new IMqttMessageListener[] {(topic, message) -> jobs.add(message)});
    }

    @AfterEach
    void closeWindowAndPrinter() throws Exception {
        fx(() -> {
            stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
            stage.close();
            return null;
        });
        printer.disconnect();
        printer.close();
    }

    @Test
    void windowOpensWithSamplesAndDefaults() throws Exception {
        assertEquals("mqttprint-1.0.1.20230208", fx(() -> stage.getTitle()));
        assertTrue(fx(() -> this.<TextArea>node("textAreaPublishContent").getText()).startsWith("0123456789\n"));
        assertEquals("2", fx(() -> combo("comboBoxPublishQos").getValue()));
        assertEquals("每页结束切", fx(() -> combo("comboBoxCutPaper").getValue()));
        waitFor(() -> !node("buttonStartMqttClient").isDisabled() && node("buttonPublish").isDisabled());
    }

    @Test
    void startConnectsAndSubscribesThenStopDisconnects() throws Exception {
        connect();
        assertTrue(fx(() -> calls().contains("Subscribed PrintSuccess") && calls().contains("Subscribed heartbeat")));
        assertTrue(fx(() -> node("buttonStartMqttClient").isDisabled() && !node("buttonPublish").isDisabled()));

        click("buttonStopMqttClient");
        waitFor(() -> calls().contains("Disconnected"));
        assertTrue(fx(() -> !node("buttonStartMqttClient").isDisabled() && node("buttonStopMqttClient").isDisabled()));
    }

    @Test
    void startWithoutBrokerFailsAndStaysOffered() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        fx(() -> {
            this.<TextField>node("textFieldServerPort").setText("" + closedPort);
            return null;
        });
        click("buttonStartMqttClient");
        waitFor(() -> calls().contains("connectMqttClient Failed."));
        assertTrue(fx(() -> !node("buttonStartMqttClient").isDisabled() && node("buttonPublish").isDisabled()));
    }

    @Test
    void subscribeAndUnsubscribeActOnTheTypedTopic() throws Exception {
        connect();
        setCombo("comboBoxSubscribeTopic", "shop/news");
        click("buttonSubscribe");
        waitFor(() -> calls().contains("Subscribed shop/news"));
        printer.publish("shop/news", "first".getBytes(), 1, false);
        waitFor(() -> received().contains("first"));

        click("buttonUnsubscribe");
        waitFor(() -> calls().contains("Unsubscribed shop/news"));
        printer.publish("shop/news", "second".getBytes(), 1, false);
        printer.publish("heartbeat", "marker".getBytes(), 1, false);
        waitFor(() -> received().contains("marker"));
        assertFalse(fx(() -> received().contains("second")));
    }

    @Test
    void contentTypeFillsTheTextArea() throws Exception {
        List<String> samples = fx(() -> {
            ComboBox<String> content = combo("comboBoxPublishContent");
            TextArea text = node("textAreaPublishContent");
            String[] shown = new String[5];
            for (int i = 4; i >= 0; i--) {
                content.getSelectionModel().select(i);
                shown[i] = text.getText();
            }
            return Arrays.asList(shown);
        });
        assertTrue(samples.get(0).contains("一二三四五六七八九十"));
        assertEquals(Arrays.asList("No.123456", "No.123456", "", ""), samples.subList(1, 5));
    }

    @Test
    void publishSendsEachCopyWrappedWithItsTicket() throws Exception {
        connect();
        setCombo("comboBoxPublishTopic", PRINTER);
        List<Boolean> rowsAddedOnFxThread = new CopyOnWriteArrayList<>();
        fx(() -> {
            this.<TableView<Object>>node("tableViewTicketInfo").getItems().addListener(
                    (ListChangeListener<Object>) change -> rowsAddedOnFxThread.add(Platform.isFxApplicationThread()));
            combo("comboBoxPublishQos").getSelectionModel().select(1);
            this.<TextField>node("textFieldPublishCopies").setText("2");
            this.<TextArea>node("textAreaPublishContent").setText("Hi");
            return null;
        });
        click("buttonPublish");

        for (int copy = 1; copy <= 2; copy++) {
            MqttMessage job = jobs.poll(10, TimeUnit.SECONDS);
            assertEquals(1, job.getQos());
            byte[] payload = job.getPayload();
            String ticket = ticketOf(payload);
            assertTrue(ticket.startsWith(copy + "/2 " + Utils.GetMacAddress() + " "), ticket);
            assertArrayEquals(new byte[] {3, 0}, Arrays.copyOf(payload, 2));
            byte[] content = Arrays.copyOfRange(payload, 3 + ticket.length(), payload.length);
            assertArrayEquals(new byte[] {0x1C, 0x26, 0x1B, 0x39, 1, 'H', 'i', '\r', '\n', 0x1D, 0x56, 0x42, 0}, content);
            waitFor(() -> ticketRow(ticket) != null && ticketRow(ticket).getAppSended() != null);
        }
        assertEquals(Arrays.asList(true, true), rowsAddedOnFxThread);
    }

    @Test
    void manualTicketIdIsSharedByAllCopies() throws Exception {
        connect();
        setCombo("comboBoxPublishTopic", PRINTER);
        fx(() -> {
            this.<CheckBox>node("checkBoxManualSetTicketID").setSelected(true);
            this.<TextField>node("textFieldManualSetTicketID").setText(" T-9 ");
            this.<TextField>node("textFieldPublishCopies").setText("2");
            return null;
        });
        click("buttonPublish");
        for (int copy = 1; copy <= 2; copy++) {
            byte[] payload = jobs.poll(10, TimeUnit.SECONDS).getPayload();
            assertArrayEquals("T-9\0".getBytes(), Arrays.copyOfRange(payload, 2, 6));
        }
        waitFor(() -> this.<TableView<?>>node("tableViewTicketInfo").getItems().size() == 1);
    }

    @Test
    void emptyTopicPublishesNothing() throws Exception {
        connect();
        setCombo("comboBoxPublishTopic", "");
        click("buttonPublish");
        waitFor(() -> !node("buttonPublish").isDisabled());
        assertNull(jobs.poll(1, TimeUnit.SECONDS));
        assertFalse(fx(() -> calls().contains("Publishing")));
    }

    @Test
    void receiptTurnsBoldOffAfterTheTotal() throws Exception {
        connect();
        setCombo("comboBoxPublishTopic", PRINTER);
        fx(() -> {
            combo("comboBoxPublishContent").getSelectionModel().select(4);
            return null;
        });
        click("buttonPublish");
        String receipt = new String(jobs.poll(10, TimeUnit.SECONDS).getPayload(), StandardCharsets.ISO_8859_1);
        String afterTotal = receipt.substring(receipt.indexOf("$190.00"), receipt.indexOf("Customer's payment"));
        assertTrue(afterTotal.contains("\u001B\u0045\u0000"));
    }

    @Test
    void showPublishDataOpensTheWrappedBytesInHex() throws Exception {
        connect();
        fx(() -> {
            this.<TextArea>node("textAreaPublishContent").setText("Hi");
            return null;
        });
        click("buttonShowPublishData");
        String hex = fx(() -> {
            for (Window window : Window.getWindows()) {
                if (window != stage && window.getScene().getRoot() instanceof TextArea) {
                    String text = ((TextArea) window.getScene().getRoot()).getText();
                    ((Stage) window).close();
                    return text;
                }
            }
            return null;
        });
        assertTrue(hex.startsWith("03 00 31 2F 31 20"), hex);
        assertTrue(hex.endsWith("00 1C 26 1B 39 01 48 69 0D 0A 1D 56 42 00"), hex);
    }

    @Test
    void selectFilePutsTheChosenPathInItsField(@TempDir Path folder) throws Exception {
        Path pdf = Files.write(folder.resolve("a.pdf"), new byte[] {1});
        // The native dialog holds the FX thread until it closes, so the click is not waited for.
        Platform.runLater(() -> mouseClick(node("buttonSelectPDFIMGFile")));
        // The dialog is the second visible window of class Java; xdotool types the path into it and
        // presses Enter.
        String typePath = "until [ $(xdotool search --onlyvisible --class '^Java$' | wc -l) -ge 2 ]; do sleep 0.2; done;"
                + " sleep 1; xdotool windowfocus --sync $(xdotool search --onlyvisible --class '^Java$' | sort -n | tail -1)"
                + " type --delay 40 \"$0\"; sleep 1; xdotool key Return";
        Process typing = new ProcessBuilder("bash", "-c", typePath, pdf.toString()).inheritIO().start();
        assertTrue(typing.waitFor(30, TimeUnit.SECONDS));
        waitFor(() -> pdf.toString().equals(this.<TextField>node("textFieldSelectedPDFIMGFile").getText()));
    }

    @Test
    void publishFileSendsOneJsonPerCopy(@TempDir Path folder) throws Exception {
        Path png = Files.write(folder.resolve("label.PNG"), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        connect();
        setCombo("comboBoxPublishTopic", PRINTER);
        fx(() -> {
            this.<TextField>node("textFieldSelectedPDFIMGFile").setText(png.toString());
            this.<TextField>node("textFieldPublishCopies").setText("2");
            combo("comboBoxPaperType").getSelectionModel().select(2);
            return null;
        });
        click("buttonPublishPDFIMG");
        for (int copy = 1; copy <= 2; copy++) {
            JSONObject json = JSONObject.parseObject(new String(jobs.poll(10, TimeUnit.SECONDS).getPayload(), StandardCharsets.UTF_8));
            assertTrue(json.getString("ticket_id").startsWith(copy + "/2 "));
            assertEquals("png", json.getString("data_type"));
            assertEquals("iVBORw==", json.getString("data_base64"));
            assertEquals(Arrays.asList(2, 58, 40, 1), Arrays.asList(json.getInteger("paper_type"),
                    json.getInteger("paper_width_mm"), json.getInteger("paper_height_mm"), json.getInteger("cut_paper")));
        }

        Path text = Files.write(folder.resolve("notes.txt"), "x".getBytes());
        fx(() -> {
            this.<TextField>node("textFieldSelectedPDFIMGFile").setText(text.toString());
            return null;
        });
        click("buttonPublishPDFIMG");
        waitFor(() -> calls().contains("Failed read file"));
        assertNull(jobs.poll(1, TimeUnit.SECONDS));
    }

    @Test
    void printerReportsFillTheTables() throws Exception {
        connect();
        setCombo("comboBoxPublishTopic", PRINTER);
        click("buttonPublish");
        byte[] payload = jobs.poll(10, TimeUnit.SECONDS).getPayload();
        String ticket = ticketOf(payload);

        report("heartbeat", "1;[P2];000A;x;x;x;AABBCCDDEEFF;T1");
        report("heartbeat", "2;[P2];0001;-60;40;T2");
        report("PrintSuccess", "3;[P1];x;" + ticket + "-Received");
        report("PrintSuccess", "4;[P1];x;" + ticket);
        report("heartbeat", "0;[P3]");
        waitFor(() -> combo("comboBoxPublishTopic").getItems().containsAll(Arrays.asList("P1", "P2", "P3"))
                && ticketRow(ticket).getPrinterPrinted() != null && printerRow("P3") != null);

        assertTrue(fx(() -> received().contains("heartbeat\n1;[P2];000A")));
        assertTrue(fx(() -> ticketRow(ticket).getPrinterReceived() != null));
        MainFrame.PrinterInfoRow p2 = fx(() -> printerRow("P2"));
        assertEquals("AABBCCDDEEFF", p2.getPrinterMAC());
        assertEquals("在线 T1", p2.getOnlineStatus());
        assertEquals("时间:T2 GPRS信号:-60 温度:40 状态:0x1", p2.getPrinterStatus());
        assertTrue(fx(() -> printerRow("P3").getOnlineStatus()).startsWith("离线 "));
    }

    private void report(String topic, String line) throws Exception {
        printer.publish(topic, line.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    private void connect() throws Exception {
        click("buttonStartMqttClient");
        waitFor(() -> calls().contains("Connected"));
    }

    /** The ticket ID that the wrapper puts after the flag byte and the empty replay field. */
    private static String ticketOf(byte[] payload) {
        int end = 2;
        while (payload[end] != 0) {
            end++;
        }
        return new String(payload, 2, end - 2, StandardCharsets.UTF_8);
    }

    /** A click as a person makes it: only on an enabled button, through its mouse handler. */
    private void click(String id) throws Exception {
        fx(() -> {
            ButtonBase button = node(id);
            assertFalse(button.isDisabled(), id + " is disabled");
            mouseClick(button);
            return null;
        });
    }

    private static void mouseClick(Node node) {
        node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, true, null));
    }

    private void setCombo(String id, String value) throws Exception {
        fx(() -> {
            combo(id).setValue(value);
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    private <T extends Node> T node(String id) {
        return (T) stage.getScene().lookup("#" + id);
    }

    private ComboBox<String> combo(String id) {
        return node(id);
    }

    private String calls() {
        return String.join("", this.<ListView<String>>node("listViewCallMessage").getItems());
    }

    private String received() {
        return String.join("", this.<ListView<String>>node("listViewRecvMessage").getItems());
    }

    private MainFrame.TicketInfoRow ticketRow(String ticket) {
        for (Object row : this.<TableView<?>>node("tableViewTicketInfo").getItems()) {
            if (((MainFrame.TicketInfoRow) row).getTicketID().equals(ticket)) {
                return (MainFrame.TicketInfoRow) row;
            }
        }
        return null;
    }

    private MainFrame.PrinterInfoRow printerRow(String id) {
        for (Object row : this.<TableView<?>>node("tableViewPrinterInfo").getItems()) {
            if (((MainFrame.PrinterInfoRow) row).getPrinterID().equals(id)) {
                return (MainFrame.PrinterInfoRow) row;
            }
        }
        return null;
    }

    private static <T> T fx(Callable<T> action) throws Exception {
        FutureTask<T> task = new FutureTask<>(action);
        Platform.runLater(task);
        return task.get(20, TimeUnit.SECONDS);
    }

    private static void waitFor(Supplier<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!fx(condition::get)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }
}
