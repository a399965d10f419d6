/*
 * A two-player checkers client in JavaFX that draws an 8x8 board with 24 round pieces, lets the
 * local player drag one piece a diagonal square, and exchanges moves with a server over a socket.
 * Two runnables share the outer instance's fields. The interface thread turns a drag into offsets,
 * arrayIndex and one of four direction flags. The connection thread polls those flags, writes the
 * move, and applies moves read from the server to totalPieces on the FX thread. The player and
 * turn values read at the handshake decide which pieces accept drags.
 */
package application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

public class Main extends Application {
	public int rowNum = 8;
	public int colNum = 8;
	public int gridHeight = 480;
	public int gridWidth = 480;

	/**
	 * 1 or 2 selects which side's pieces may move and 3 exits in NewTurn; volatile because the
	 * connection thread writes it while the interface thread polls it.
	 */
	public volatile int turn = 1;
	public int recieve;
	public int arrayIndex;
	/**
	 * Stays 0 until the handshake is read, so the interface thread's wait loop cannot match it
	 * before then.
	 */
	public volatile int player = 0;

	public boolean xBound;
	/**
	 * Each direction flag is set by a drag handler and cleared by the connection loop after the
	 * move is written, so one drag yields one outgoing message.
	 */
	public boolean p1MoveLeft = false;
	public boolean p1MoveRight = false;
	
	public boolean p2MoveLeft = false;
	public boolean p2MoveRight = false;
	public boolean moveEnemyPiece = false;

	/**
	 * Always ±60 on each axis, which is one 60 px square diagonally.
	 */
	public double xTranslateToServer;
	public double yTranslateToServer;

	public double xTranslateFromServer;
	public double yTranslateFromServer;

	/**
	 * Indices 0-11 hold the dark pieces from rows 0-2 and 12-23 the light pieces from rows 5-7, in
	 * row-major order; senders and receivers identify a piece by this index.
	 */
	public Circle totalPieces[] = new Circle[24];

	public Circle movePiece;
	class connectionHandler implements Runnable {
		DataOutputStream dos;
		DataInputStream dis;
		Socket s;
		GridPane grid = new GridPane();
		connectionHandler() throws Exception
		{
			// A refused connection throws here, so start fails before either thread is started.
			s = new Socket("127.0.0.1", 3003);
			try {

				dis = new DataInputStream(s.getInputStream());
				dos =  new DataOutputStream(s.getOutputStream());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		@Override
		public void run() {
			// Waits a moment before reading the opening player/turn pair below.
			try {
				Thread.sleep(2500);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}

			System.out.println("Connection Established!");

			try {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Blocks until the handshake has arrived, however late the server sends it.
				player = dis.readInt();
				turn = dis.readInt();
				System.out.println("You are player:" + player);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			// Spins without sleeping; each pass writes at most one pending move, then checks for
			// incoming data.
			while(true)
			{
				if(p1MoveLeft)
				{
					System.out.println("Sending P1 ML to server");
					try {
						
						dos.writeDouble(xTranslateToServer);
						dos.writeDouble(yTranslateToServer);
						// The field order is x, y, next turn, piece index, which matches what this
						// loop reads back below; player 1's moves hand the turn to 2.
						dos.writeInt(2);
						dos.writeInt(arrayIndex);
						dos.flush();
					} catch (IOException e) {
						e.printStackTrace();
					}
					p1MoveLeft = false;
				}
				
				else if(p1MoveRight)
				{
					System.out.println("Sending P1 MR to server");
					try {
						
						dos.writeDouble(xTranslateToServer);
						dos.writeDouble(yTranslateToServer);
						dos.writeInt(2);
						dos.writeInt(arrayIndex);
						dos.flush();
					} catch (IOException e) {
						e.printStackTrace();
					}
					p1MoveRight = false;
				}
				
				else if(p2MoveLeft)
				{
					System.out.println("Sending P2 ML to server");
					try {
						
						dos.writeDouble(xTranslateToServer);
						dos.writeDouble(yTranslateToServer);
						dos.writeInt(1);
						dos.writeInt(arrayIndex);
						dos.flush();
					} catch (IOException e) {
						e.printStackTrace();
					}
					p2MoveLeft = false;
				}
				
				else if(p2MoveRight)
				{
					System.out.println("Sending P2 MR to server");
					try {
						
						dos.writeDouble(xTranslateToServer);
						dos.writeDouble(yTranslateToServer);
						dos.writeInt(1);
						dos.writeInt(arrayIndex);
						dos.flush();
					} catch (IOException e) {
						e.printStackTrace();
					}
					p2MoveRight = false;
				}

				try {
					// Testing available() keeps the loop from blocking so flags are still checked;
					// once data appears, the reads block until the full 24 bytes (two doubles, two
					// ints) have arrived.
					if(dis.available() > 0)
					{
						xTranslateFromServer = dis.readDouble();
						yTranslateFromServer = dis.readDouble();
						turn = dis.readInt();
						arrayIndex = dis.readInt();
						movePiece(xTranslateFromServer, yTranslateFromServer);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
		/**
		 * Adds the offsets to the piece's current translation, so both clients stay in step only
		 * while they start from the same layout.
		 */
		public void movePiece(double x, double y)
		{
						
			System.out.println("-----------------------Recieved Message Begin------------");
			System.out.println("Player "+ player + " recieved " + "x translate from server:"+xTranslateFromServer);
			System.out.println("Player "+ player + " recieved " + "y translate from server:"+yTranslateFromServer);
			System.out.println("-----------------------Recieved Message End------------");
			
			// Copying into a local fixes which piece the deferred lambda moves, even if a later
			// message overwrites arrayIndex first.
			int index = arrayIndex;
			Platform.runLater(() -> {
				totalPieces[index].setTranslateX(totalPieces[index].getTranslateX() + x);
				totalPieces[index].setTranslateY(totalPieces[index].getTranslateY() + y);
			});
		}
		
		
	}
	class userInterface implements Runnable {

		GridPane grid = new GridPane();
		public Scene scene;
		int pieceNumber;
		Circle P1Pieces[]; Circle P2Pieces[];
		Stage primaryStage;
		userInterface(Stage primaryStageTemp) throws Exception
		{
			// 480 px fits eight 60 px squares per side.
			scene = new Scene(grid, gridWidth, gridHeight);
			pieceNumber = 0;
			P1Pieces = new Circle[12];
			P2Pieces = new Circle[12];
			primaryStage = primaryStageTemp;
			//set key event listener for exit.
			scene.addEventHandler(KeyEvent.KEY_PRESSED, key -> {
				if (key.getCode() == KeyCode.ESCAPE) 
				{
					System.out.println("Exiting Program");
					System.exit(0);
				}
			});
			boolean boardSetUp = false;
			
			primaryStage.setTitle("Checkers");		
			primaryStage.setScene(scene);	
			setBoard(primaryStage);
			
			setPieces(primaryStage, boardSetUp, pieceNumber);
			primaryStage.show();
		}
		@Override
		public void run() {
			try {
				Thread.sleep(2500);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
			
			// Polls until the turn matches this client. For example, player 2 starts with turn 1
			// and waits until a message from player 1 sets turn to 2.
			while(player != turn) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}
			}
			// NewTurn edits scene nodes, so it is queued onto the FX thread.
			Platform.runLater(() -> NewTurn(primaryStage, P1Pieces, P2Pieces));
		}
		public void setBoard(Stage primaryStage)
		{
			int alternateColors = 1;
			Color myColors[] = {Color.DARKSALMON, Color.BLACK};
			for(int row = 0; row < rowNum; row++)
			{
				for(int col = 0; col < colNum; col++)
				{
					Rectangle rec = new Rectangle();
					rec.setWidth(60);
					rec.setHeight(60);
					// Column 7 takes the current colour without toggling, so the next row starts
					// with the opposite colour. Row 0 goes black, salmon ... salmon and row 1
					// starts salmon; black squares are where row+col is even.
					if(col == 7)
					{
						rec.setFill(myColors[alternateColors]);	
					}
					else if(alternateColors == 0)
					{
						rec.setFill(myColors[alternateColors]);	
						alternateColors = 1;
					}
					else if(alternateColors == 1)
					{
						rec.setFill(myColors[alternateColors]);	
						alternateColors = 0;
					}
					GridPane.setRowIndex(rec, row); GridPane.setColumnIndex(rec, col);
					grid.getChildren().addAll(rec);
				}
			}

		}
		
		/**
		 * Exact double equality works because every position is 5 + 60·col by 60·row and moves are
		 * ±60. The moving piece never matches itself because the offset is nonzero.
		 */
		public boolean Collision(Circle friendlyPieces[], Circle currentPiece, int xMove, int yMove)
		{
			
			for(Circle piece: friendlyPieces)
			{
				if(currentPiece.getTranslateX() + xMove == piece.getTranslateX() && currentPiece.getTranslateY() + yMove == piece.getTranslateY() )
				{
					System.out.println("Invalid move, try a different move.");
					return true;
				}
			}
			return false;
		}
		/**
		 * Removes the enemy piece one diagonal square from currentPiece, but only when no enemy
		 * already sits on currentPiece's own square. It returns true only if exactly one piece was
		 * removed.
		 */
		public boolean takePiece(Circle enemyPieces[], String direction, String Player, Circle currentPiece)
		{
			int overlap = 0;
			int notEmpty = 0;
			// The starting index matches the slice of totalPieces that enemyPieces was copied
			// from, so the right slot is nulled.
			int x = 0; int y = 0; int index = (enemyPieces == P2Pieces) ? 12 : 0;
			if(direction == "left") { x = 60; }
			else { x = -60; }

			if(Player == "player1") { y = -60; }
			else { y = 60 ;}
			
			for(Circle piece: enemyPieces)
			{
				if(currentPiece.getTranslateX() == piece.getTranslateX() && currentPiece.getTranslateY() == piece.getTranslateY() )
				{
					notEmpty = 1;
				}
			}
			
			for(Circle piece: enemyPieces)
			{
				if(currentPiece.getTranslateX() + x == piece.getTranslateX() && currentPiece.getTranslateY() + y == piece.getTranslateY() && notEmpty == 0 )
				{
					overlap++;
					totalPieces[index] = null;
					grid.getChildren().remove(piece);
				}
				index++;
			}
			if(overlap == 1)
			{
				return true;
			}
			
			return false;
		}
		
		/**
		 * The pieceNumber parameter shadows the field and counts 0 to 23. That gives four
		 * dark-square pieces per row in rows 0-2 and 5-7.
		 */
		public void setPieces(Stage primaryStage, boolean boardSetUp, int pieceNumber)
		{
			if(!boardSetUp)
			{
				System.out.println("finished setting pieces...");
				for(int i = 0; i < rowNum; i++)
				{
					for(int j = 0; j < colNum; j++)
					{
						if(i < 3)
						{
							if( (j+i) % 2 == 0 )
							{
							Circle piece = new Circle();
							piece.setRadius(25);
							// 5 px centres a 50 px circle horizontally in a 60 px square.
							piece.setTranslateX(5 + 60*j);
							piece.setTranslateY(0 + 60*i);
							piece.setFill(Color.DARKRED);
							grid.getChildren().addAll(piece);
							totalPieces[pieceNumber] = piece;
							pieceNumber++;
							}
						}
						if(i > 4)
						{
							if( (j+i) % 2 == 0 )
							{
							Circle piece = new Circle();
							piece.setRadius(25);
							piece.setTranslateX(5 + 60*j);
							piece.setTranslateY(0 + 60*i);
							piece.setFill(Color.ANTIQUEWHITE);
							grid.getChildren().addAll(piece);
							totalPieces[pieceNumber] = piece;
							pieceNumber++;
							}
						}
					}
				}
				boardSetUp = true;
				// The copies hold the same Circle references, so a later null in totalPieces does
				// not remove a piece from these arrays.
				P1Pieces = Arrays.copyOfRange(totalPieces, 0, 12);
				P2Pieces = Arrays.copyOfRange(totalPieces, 12, 24);
				System.out.println("finished setting pieces");
			}
		}
		public Circle getPiece()
		{
			return movePiece;
		}
		
		public void movePiece()
		{
			
			totalPieces[arrayIndex].setTranslateX(totalPieces[arrayIndex].getTranslateX() + xTranslateFromServer);
			totalPieces[arrayIndex].setTranslateY(totalPieces[arrayIndex].getTranslateY() + yTranslateFromServer);
		}
		/**
		 * Searches totalPieces by reference; if the piece is not found, arrayIndex keeps its
		 * previous value.
		 */
		public void setPiece(Circle piece)
		{
			
			int x = 0;
			for(Circle pieces: totalPieces )
			{
				if(pieces == piece) { arrayIndex = x; }
				x++;
			}
			movePiece = piece;

		}

		/**
		 * Installs drag handlers on the side whose turn it is. Setting the property replaces any
		 * earlier handler on a piece, while the other side keeps handlers whose turn and player
		 * checks now fail.
		 */
		public void NewTurn(Stage primaryStage, Circle[] P1Pieces, Circle[] P2Pieces)
		{
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			System.out.println(player);
			if(turn == 1)
			{
				for(Circle piece: P1Pieces)
				{
					piece.onMouseDraggedProperty().set(new EventHandler<MouseEvent>() { 
						@Override
						public void handle(MouseEvent e) {
							double currentX = piece.getTranslateX();
							double currentY = piece.getTranslateY();

							// The piece is moved under the cursor (minus the 25 px radius) only to
							// measure the drag, then restored. For example, a piece at x 185 with
							// the cursor at 170 gives newX 145, a difference of -40, which counts
							// as a left move.
							piece.setTranslateX(e.getSceneX() - 25);
							piece.setTranslateY(e.getSceneY() - 25);

							// True only while the dragged position lies strictly between 4 and
							// 426, i.e. the cursor is over the board horizontally.
							xBound = (piece.getTranslateX() < 426 && piece.getTranslateX() > 4);
							double newX = piece.getTranslateX();

							piece.setTranslateX(currentX);
							piece.setTranslateY(currentY);

							// A drag of more than half a square (30 px) left counts as a move.
							// Player 1 always moves down the board (+60 y), so not from the last row.
							if(newX - currentX < -30 && turn == 1 && xBound && currentY + 60 < gridHeight && !p1MoveLeft && !Collision(P1Pieces, piece, -60, 60) && player == 1)
							{
								xTranslateToServer = -60; yTranslateToServer = 60;

								setPiece(piece);
								// The turn is flipped locally at once, so further drags fail the
								// turn check until a server message sets it back.
								turn = 2;
								p1MoveLeft = true;

								// Re-registers handlers for the new turn; with turn 2 these go on
								// P2Pieces, whose player check fails on this client.
								NewTurn(primaryStage, P1Pieces, P2Pieces);
							}
							else if(newX - currentX > 30 && turn == 1 && xBound && currentY + 60 < gridHeight && !p1MoveRight && !Collision(P1Pieces, piece, +60, 60) && player == 1)
							{
								xTranslateToServer = +60; yTranslateToServer = 60;
								setPiece(piece);
								turn = 2;
								p1MoveRight = true;

								NewTurn(primaryStage, P1Pieces, P2Pieces);
							}
						}
					});
				}
			}
			else if(turn == 2)
			{
				for(Circle piece: P2Pieces)
				{
					piece.onMouseDraggedProperty().set(new EventHandler<MouseEvent>() { 
						@Override
						public void handle(MouseEvent e) {
							double currentX = piece.getTranslateX();
							double currentY = piece.getTranslateY();

							piece.setTranslateX(e.getSceneX() - 25);
							piece.setTranslateY(e.getSceneY() - 25);

							xBound = (piece.getTranslateX() < 426 && piece.getTranslateX() > 4);
							double newX = piece.getTranslateX();

							piece.setTranslateX(currentX);
							piece.setTranslateY(currentY);

							// Player 2 moves up the board (-60 y), the mirror of player 1, so not from
							// the first row.
							if(newX - currentX < -30 && turn == 2 && xBound && currentY - 60 >= 0 && !p2MoveLeft && !Collision(P2Pieces, piece, -60, -60) && player == 2)
							{
								xTranslateToServer = -60; yTranslateToServer = -60;

								setPiece(piece);
								turn = 1;
								p2MoveLeft = true;
								NewTurn(primaryStage, P1Pieces, P2Pieces);
							}
							else if(newX - currentX > 30 && turn == 2 && xBound && currentY - 60 >= 0 && !p2MoveRight && !Collision(P2Pieces, piece, +60, -60) && player == 2)
							{
								xTranslateToServer = +60; yTranslateToServer = -60;

								setPiece(piece);
								turn = 1;
								p2MoveRight = true;
								NewTurn(primaryStage, P1Pieces, P2Pieces);
							}
						}
					});
				}
			}
			else if(turn == 3)
			{
				// A turn value of 3 ends the program.
				System.exit(0);
			}

		}
	}
	@Override
	public void start(Stage primaryStage) throws Exception {
		// Both constructors run here on the FX thread, so the stage is built and totalPieces is
		// filled before either thread starts.
		Thread GUI = new Thread(new userInterface(primaryStage));
		Thread communication = new Thread(new connectionHandler());

		communication.start();
		GUI.start();

	}

	public static void main(String[] args) throws UnknownHostException, IOException {
		launch(args);
	}

}
