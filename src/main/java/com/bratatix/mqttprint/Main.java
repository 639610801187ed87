/*
 * Starts the JavaFX desktop window. It loads the MainFrame.fxml layout, takes its MainFrame
 * controller and shows the layout on the primary stage, titled "appName-appVersion". When the user
 * asks to close the window, it calls the controller's disconnectMqttClient.
 */
package com.bratatix.mqttprint;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class Main extends Application {
	private static final String appName = "mqttprint";
	private static final String appVersion = "1.0.1.20230208";

	@Override
	public void start(Stage primaryStage) throws Exception {
		FXMLLoader mainFrameLoader = new FXMLLoader(getClass().getResource("MainFrame.fxml"));
		Parent mainFrameParent = mainFrameLoader.load();
		// The controller exists only after load() has run, so this line has to follow the load
		// call.
		final MainFrame mainFrame = mainFrameLoader.getController();
		Scene mainFrameScene = new Scene(mainFrameParent);
		primaryStage.setTitle(appName + "-" + appVersion);
		primaryStage.setScene(mainFrameScene);
		primaryStage.show();
		// The anonymous handler captures the final controller reference, so the same MainFrame
		// instance that was shown is the one asked to disconnect.
		primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent event) {
				mainFrame.disconnectMqttClient();
			}
		});
	}	

	public static void main(String[] args) {
		launch(args);
	}
}
