/*
 * Drives two real Main clients against a scripted server socket, checking the board layout, the
 * handshake, which drags send a move, how echoed moves update both boards and the turn, and both
 * ways the program exits. Setup starts the JavaFX toolkit and each client on the FX thread, then
 * accepts that client's connection and writes its handshake. Helpers post mouse and key events
 * through Platform.runLater, read the moves a client writes and write moves back. Clients handle
 * input asynchronously, so checks poll with waitFor. All tests share the sockets and the game
 * state, which is why their order is fixed.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The test plays the game server on 127.0.0.1:3003 for two clients, each started through
 * Main.start() as the program starts it. Each started Main keeps its connection thread polling for
 * good, so only these two are started and the tests run in order through one game.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainTest {
	static ServerSocket server;
	static Main[] mains = new Main[2];
	static Stage[] stages = new Stage[2];
	static DataInputStream[] ins = new DataInputStream[2];
	static DataOutputStream[] outs = new DataOutputStream[2];
	/**
	 * Set by the trapping security manager on whatever thread calls System.exit and read by the
	 * test thread, hence volatile.
	 */
	static volatile Integer exitStatus;
	/**
	 * Sticky flag: once any watched piece property changes off the FX thread it stays true,
	 * because nothing resets it.
	 */
	static volatile boolean changedOffFxThread;

	@BeforeAll
	static void startTwoClients() throws Exception {
		// Permits every check but records the status and throws on System.exit, so the JVM and
		// later tests keep running after a client exits.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				exitStatus = status;
				throw new SecurityException("System.exit(" + status + ") trapped");
			}
		});
		server = new ServerSocket(3003, 2, InetAddress.getLoopbackAddress());
		// The toolkit must be started before any Platform.runLater in onFx or drag.
		Platform.startup(() -> {
		});
		for (int i = 0; i < 2; i++) {
			int slot = i;
			onFx(() -> {
				mains[slot] = new Main();
				stages[slot] = new Stage();
				mains[slot].start(stages[slot]);
				for (Circle piece : mains[slot].totalPieces) {
					// Watches every piece's position and drag handler, so tests 5 and 6 can assert
					// that relayed moves were applied on the FX thread.
					piece.translateXProperty().addListener((property, before, after) -> changedOffFxThread |= !Platform.isFxApplicationThread());
					piece.onMouseDraggedProperty().addListener((property, before, after) -> changedOffFxThread |= !Platform.isFxApplicationThread());
				}
			});
			// Blocks until the client just started connects.
			Socket client = server.accept();
			// Makes the reads in assertMoveSent fail after 5 s instead of hanging when nothing is
			// sent.
			client.setSoTimeout(5000);
			ins[i] = new DataInputStream(client.getInputStream());
			outs[i] = new DataOutputStream(client.getOutputStream());
			if (i == 1) {
				Thread.sleep(3000); // player 2's handshake comes after the client's first 2.6 s wait
			}
			// Handshake is two ints: the player number, then the current turn.
			outs[i].writeInt(i + 1);
			outs[i].writeInt(1);
			outs[i].flush();
		}
	}

	@AfterAll
	static void stopTrappingExit() throws Exception {
		System.setSecurityManager(null);
		server.close();
	}

	interface FxAction {
		void run() throws Exception;
	}

	/**
	 * Runs the action on the FX thread and blocks until it finishes, rethrowing its exception here
	 * so failures surface in the calling test.
	 */
	static void onFx(FxAction action) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		Exception[] failure = new Exception[1];
		Platform.runLater(() -> {
			try {
				action.run();
			} catch (Exception e) {
				failure[0] = e;
			}
			done.countDown();
		});
		done.await();
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	/**
	 * Polls up to 100 times, 100 ms apart (about 10 s), then asserts once more so a timeout fails
	 * the test.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int tries = 0; tries < 100 && !condition.getAsBoolean(); tries++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Drags piece index of a client's board dx pixels sideways, without waiting for the handler. */
	static void drag(int client, int index, double dx) {
		Circle piece = mains[client].totalPieces[index];
		// For piece 9 at (125, 120) and dx -45, the event lands at (105, 145).
		double x = piece.getTranslateX() + 25 + dx;
		double y = piece.getTranslateY() + 25;
		// Only posts the event, so several drags queue and run in order on the FX thread.
		Platform.runLater(() -> piece.fireEvent(new MouseEvent(MouseEvent.MOUSE_DRAGGED, x, y, x, y,
				MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null)));
	}

	static void assertMoveSent(int client, double dx, double dy, int nextTurn, int index) throws Exception {
		assertEquals(dx, ins[client].readDouble());
		assertEquals(dy, ins[client].readDouble());
		assertEquals(nextTurn, ins[client].readInt());
		assertEquals(index, ins[client].readInt());
	}

	static void assertNothingSent() throws Exception {
		// An empty action runs after every earlier runLater, so queued drags have been handled
		// before the sockets are checked.
		onFx(() -> {
		});
		Thread.sleep(500);
		assertEquals(0, ins[0].available());
		assertEquals(0, ins[1].available());
	}

	static void send(int client, double dx, double dy, int nextTurn, int index) throws Exception {
		outs[client].writeDouble(dx);
		outs[client].writeDouble(dy);
		outs[client].writeInt(nextTurn);
		outs[client].writeInt(index);
		outs[client].flush();
	}

	static void assertAt(int index, double x, double y) throws InterruptedException {
		for (Main main : mains) {
			waitFor(() -> main.totalPieces[index].getTranslateX() == x && main.totalPieces[index].getTranslateY() == y);
		}
	}

	@Test
	@Order(1)
	void startShowsBoardWithTwelvePiecesEachSide() {
		Stage stage = stages[0];
		assertTrue(stage.isShowing());
		assertEquals("Checkers", stage.getTitle());
		assertEquals(480, stage.getScene().getWidth());
		assertEquals(480, stage.getScene().getHeight());
		List<Rectangle> squares = stage.getScene().getRoot().getChildrenUnmodifiable().stream()
				.filter(node -> node instanceof Rectangle).map(node -> (Rectangle) node).collect(Collectors.toList());
		assertEquals(64, squares.size());
		for (int square = 0; square < 64; square++) {
			// Square 9 is row 1, column 1; (1 + 1) % 2 is 0, so it must be black.
			assertEquals((square / 8 + square % 8) % 2 == 0 ? Color.BLACK : Color.DARKSALMON, squares.get(square).getFill());
		}
		List<Circle> pieces = stage.getScene().getRoot().getChildrenUnmodifiable().stream()
				.filter(node -> node instanceof Circle).map(node -> (Circle) node).collect(Collectors.toList());
		assertEquals(24, pieces.size());
		assertEquals(12, pieces.stream().filter(p -> p.getFill() == Color.DARKRED && p.getTranslateY() < 180).count());
		assertEquals(12, pieces.stream().filter(p -> p.getFill() == Color.ANTIQUEWHITE && p.getTranslateY() >= 300).count());
	}

	@Test
	@Order(2)
	void handshakeGivesPlayerNumberAndTurn() throws Exception {
		// The clients read the handshake on their own threads, so this has to be polled.
		waitFor(() -> mains[0].player == 1 && mains[1].player == 2);
		assertEquals(1, mains[0].turn);
		assertEquals(1, mains[1].turn);
	}

	@Test
	@Order(3)
	void dragsAgainstTheRulesSendNothing() throws Exception {
		// Drags fired before the handler is installed would be ignored and prove nothing.
		waitFor(() -> mains[0].totalPieces[4].getOnMouseDragged() != null);
		drag(0, 4, -45); // onto index 8, a piece of its own
		drag(0, 8, -45); // past the left edge
		drag(0, 7, 45); // past the right edge
		drag(0, 9, -20); // less than half a square
		drag(0, 12, -45); // a piece of the other player
		// Sent only to client 0, this moves its piece 11 from y 120 to 420, so the next drag tests
		// the last-row case on that board alone.
		send(0, -60, 300, 1, 11);
		waitFor(() -> mains[0].totalPieces[11].getTranslateY() == 420);
		drag(0, 11, -45); // down from the last row
		assertNothingSent();
		// Piece 9 must still sit at its starting square on both boards.
		assertAt(9, 125, 120);
	}

	@Test
	@Order(4)
	void dragSendsMoveToServer() throws Exception {
		drag(0, 9, -45);
		// Expected move for the drag above: piece 9 goes down-left one square (-60, 60) and the
		// turn passes to 2.
		assertMoveSent(0, -60, 60, 2, 9);
		drag(0, 10, -45); // a second move before the server's reply
		assertNothingSent();
	}

	@Test
	@Order(5)
	void moveFromServerIsAppliedOnBothBoardsAndTurnPasses() throws Exception {
		// Mirrors the server, which echoes each move to both clients, sender included.
		send(0, -60, 60, 2, 9);
		send(1, -60, 60, 2, 9);
		// 125 - 60 = 65 and 120 + 60 = 180.
		assertAt(9, 65, 180);
		waitFor(() -> mains[0].turn == 2 && mains[1].turn == 2);
		assertFalse(changedOffFxThread);
	}

	@Test
	@Order(6)
	void playerTwoMovesUpOnItsTurnOnly() throws Exception {
		// Client 1's piece may not move while the turn is 2.
		drag(0, 10, -45); // player 1 on player 2's turn
		assertNothingSent();
		waitFor(() -> mains[1].totalPieces[13].getOnMouseDragged() != null);
		drag(1, 13, 45);
		// Player 2 moves up, so dy is negative and the turn returns to 1.
		assertMoveSent(1, 60, -60, 1, 13);
		send(0, 60, -60, 1, 13);
		send(1, 60, -60, 1, 13);
		assertAt(13, 245, 240);
		waitFor(() -> mains[0].turn == 1 && mains[1].turn == 1);
		assertFalse(changedOffFxThread);
	}

	@Test
	@Order(7)
	void turnThreeFromServerEndsProgram() throws Exception {
		exitStatus = null;
		drag(0, 10, -45);
		assertMoveSent(0, -60, 60, 2, 10);
		// A turn value of 3 sent to client 0 alone is expected to make that client call
		// System.exit(0).
		send(0, -60, 60, 3, 10);
		waitFor(() -> exitStatus != null && exitStatus == 0);
	}

	@Test
	@Order(8)
	void escapeExits() throws Exception {
		exitStatus = null;
		// Fires the key press at stage 1's scene, since client 0 has already exited.
		Platform.runLater(() -> Event.fireEvent(stages[1].getScene(),
				new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false)));
		waitFor(() -> exitStatus != null && exitStatus == 0);
	}
}
