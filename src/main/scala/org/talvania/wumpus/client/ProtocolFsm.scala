package org.talvania.wumpus.client

import akka.actor.{ ActorRef, ActorSystem, FSM, Props }
import akka.io.{ IO, Tcp }
import akka.util.ByteString

import org.talvania.common.Logging

import java.net.InetSocketAddress

import scala.concurrent.duration.{ FiniteDuration, DurationInt }

object ProtocolFsm {
  /** The protocol has the following states. The Initial state can handle queries before being
    * Start-ed.
    */
  sealed trait StateName
  case object Initial extends StateName
  case object Connecting extends StateName
  case object Reconnect extends StateName
  case object Idle extends StateName
  case object Receiving extends StateName

  case class Data(
      /** Queries waiting to be dispatched along with the Actor that submitted the query and should
        * receive the corresponding response.
        */
      queue: List[(Query, ActorRef)],

      /** A representation of a live TCP connection to the Wumpus server. The connection is
        * alive while in the Receiving and Idle States.
        */
      tcpConnection: Option[ActorRef],

      /** A buffer for incomplete Wumpus responses. This can be non-empty only in the
        * Receiving State.
        */
      buffer: ByteString,

      /** The item that should receive the result of the Wumpus query that is currently in
        * progress. This can be non-empty only in the Receiving State.
        */
      listener: Option[ActorRef]
  ) {
    def enqueue(query: Query, sender: ActorRef): Data =
      // Appending keeps queries in FIFO order.
      copy(queue = queue :+ (query, sender))
  }

  /** A Wumpus query, expressed in the Wumpus query language. */
  case class Query(text: String)

  /** Message to force the Actor to initiate a connection to the Wumpus server. */
  case object Connect

  /** Notification sent to listeners if the TCP connection dies in the middle of a request.
    * The sequence of notifications will be:
    *
    * 1. 0 or more successful Responses
    * 2. If there was a pending request, a ConnectionClosed Notification
    *
    */
  case object ConnectionClosed

  /** Notification that a pending write failed. */
  case object WriteFailed

  /** A response from the Wumpus server. Each line is returned as a separate item. */
  case class Response(text: Seq[String])

  def props(host: String, port: Int): Props = Props(new ProtocolFsm(
    new InetSocketAddress(host, port),
    { system: ActorSystem =>
      IO(Tcp)(system)
    }
  ))
}

/** Akka FSM implementation of the client protocol. */
class ProtocolFsm(
    server: InetSocketAddress,
    tcpFactory: ActorSystem => ActorRef
) extends FSM[ProtocolFsm.StateName, ProtocolFsm.Data] with Logging {
  import ProtocolFsm._
  import context.dispatcher

  startWith(Initial, Data(Nil, None, ByteString.empty, None))

  val WumpusCharset = "ISO-8859-1"
  /**
   * Unanchored, so it looks anywhere in the buffer for a line that starts with '@' and a digit and
   * ends in '\n'. For example, "a\nb\n@1 x\n" matches, but "a\n@1 x" does not until its newline
   * arrives.
   */
  val WumpusEndOfMessage = """(?:^|\n)@[\d].*\n""".r.unanchored
  val Newline = """\n""".r
  val retryDelay: FiniteDuration = 5000.millis

  val enqueueQueries: StateFunction = {
    case Event(query: Query, data: Data) =>
      stay using data.enqueue(query, sender)
  }

  val handleDisconnect: StateFunction = {
    case Event(_: Tcp.ConnectionClosed, data: Data) =>
      logger.warn("TCP connection closed! Reconnecting . . .")
      data.listener.foreach(_ ! ConnectionClosed)
      // The queue is kept, so queued queries are sent after reconnecting. The query in flight is
      // not retried; its listener only gets ConnectionClosed.
      goto(Connecting) using data.copy(tcpConnection = None, listener = None)
  }

  def stateFunction(fn: StateFunction): StateFunction = fn

  def parseResponse(buffer: ByteString): Option[Response] = {
    // ISO-8859-1 maps every byte to one char, so a buffer cut anywhere still decodes. The whole
    // buffer is decoded again on each chunk.
    val responseSoFar = buffer.decodeString(WumpusCharset)
    responseSoFar match {
      // The split drops trailing empty strings, and the end marker line is kept. "a\n@1 x\n" gives
      // Seq("a", "@1 x").
      case WumpusEndOfMessage() => Some(Response(Newline.split(responseSoFar)))
      case _ => None
    }
  }

  // Every entry into Connecting sends a new Tcp.Connect, including retries from Reconnect.
  onTransition {
    case _ -> Connecting =>
      tcpFactory(context.system) ! Tcp.Connect(server)
    // A timer, not a state timeout: queries arriving in Reconnect would restart a state timeout.
    case _ -> Reconnect =>
      startSingleTimer("retry", Connect, retryDelay)
  }

  when(Initial) {
    case Event(query: Query, data: Data) =>
      logger.warn("Query received before Start, enqueuing & connecting")
      goto(Connecting) using data.enqueue(query, sender)

    case Event(Connect, _) =>
      goto(Connecting)
  }

  when(Connecting)(stateFunction {
    // Stays put so a repeated Connect does not open a second connection.
    case Event(Connect, _) =>
      stay

    case Event(Tcp.CommandFailed(connect: Tcp.Connect), _) =>
      logger.error(s"Failed to connect to Wumpus server ${server}. Retrying in ${retryDelay}")
      goto(Reconnect)

    case Event(Tcp.Connected(remote, local), data: Data) =>
      val tcpConnection = sender
      tcpConnection ! Tcp.Register(self)
      logger.info(s"connected to Wumpus server at ${remote.getHostString}:${remote.getPort}")
      // Connecting leads to Receiving with no listener, not to Idle, so the first complete message
      // after connecting goes to no one. Only after that does handleNextQuery start draining the
      // queue.
      goto(Receiving) using data.copy(
        tcpConnection = Some(tcpConnection),
        buffer = ByteString.empty,
        listener = None
      )
  } orElse enqueueQueries)

  // Retries after 5000 ms, or at once on Connect.
  when(Reconnect) {
    stateFunction {
      case Event(Connect, _) => goto(Connecting)
    } orElse enqueueQueries
  }

  when(Idle) {
    stateFunction {
      // Queries arriving in Idle without a connection fall through to whenUnhandled and are
      // dropped.
      case Event(query: Query, data @ Data(_, Some(tcpConnection), _, _)) =>
        sendQuery(tcpConnection, query)
        goto(Receiving) using (
          data.copy(buffer = ByteString.empty, listener = Some(sender))
        )
    } orElse handleDisconnect
  }

  when(Receiving) {
    stateFunction {
      // The failed query is abandoned and the next one sent.
      case Event(Tcp.CommandFailed(write: Tcp.Write), data: Data) =>
        logger.error("got a Tcp.CommandFailed, aborting")
        data.listener.foreach(_ ! WriteFailed)
        handleNextQuery(data)

      case Event(Tcp.Received(partialResponse), data: Data) =>
        val responseSoFar = data.buffer ++ partialResponse

        parseResponse(responseSoFar) match {
          case Some(response) =>
            logger.trace(s"got Wumpus response: ${response.text.mkString("\n")}")
            data.listener.foreach(_ ! response)
            handleNextQuery(data)

          case None =>
            stay using data.copy(buffer = responseSoFar)
        }
    } orElse enqueueQueries orElse handleDisconnect
  }

  whenUnhandled {
    case Event(msg, _) =>
      logger.error(s"unexpected message in ${stateName}, ignoring: ${msg}")
      stay
  }

  def sendQuery(tcpConnection: ActorRef, query: Query) {
    logger.trace(s"sending ${query.text} to Wumpus")
    tcpConnection ! Tcp.Write(ByteString(query.text, WumpusCharset))
  }

  /**
   * A non-empty queue requires Some(connection); otherwise no case matches. An empty queue returns
   * to Idle whether or not connected.
   */
  def handleNextQuery(data: Data) = data match {
    case Data(Nil, _, _, _) =>
      goto(Idle) using data.copy(buffer = ByteString.empty, listener = None)

    case Data((query, listener) :: queue, Some(connection), _, _) =>
      sendQuery(connection, query)

      goto(Receiving) using data.copy(
        queue = queue,
        buffer = ByteString.empty,
        listener = Some(listener)
      )
  }
}
