/*
 * Stand-in for the checkers game server, not the real one: start it with
 * `java stubs/CheckersServer.java`. It listens on port 3003 of this machine and hands the first
 * client to connect player 1 and the second player 2, each with turn 1. Once both have joined it
 * passes every 24-byte move (double x offset, double y offset, int next turn, int piece index)
 * unchanged to both clients, the sender too. It judges no rules and never ends the game.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class CheckersServer {
	static final DataOutputStream[] outs = new DataOutputStream[2];

	public static void main(String[] args) throws IOException {
		Socket[] clients = new Socket[2];
		try (ServerSocket server = new ServerSocket(3003, 2, InetAddress.getLoopbackAddress())) {
			for (int player = 1; player <= 2; player++) {
				clients[player - 1] = server.accept();
				outs[player - 1] = new DataOutputStream(clients[player - 1].getOutputStream());
				outs[player - 1].writeInt(player);
				outs[player - 1].writeInt(1);
				outs[player - 1].flush();
				System.out.println("Player " + player + " joined");
			}
		}
		for (Socket client : clients) {
			new Thread(() -> relay(client)).start();
		}
	}

	static void relay(Socket client) {
		byte[] move = new byte[24];
		try {
			DataInputStream in = new DataInputStream(client.getInputStream());
			while (true) {
				in.readFully(move);
				synchronized (outs) {
					for (DataOutputStream out : outs) {
						out.write(move);
						out.flush();
					}
				}
			}
		} catch (IOException e) {
			System.out.println("A client left: " + e);
			System.exit(0);
		}
	}
}
