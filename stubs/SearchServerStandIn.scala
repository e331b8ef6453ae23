/* A stand-in for the search server that WumpusClient talks to, not the real server: it serves the
 * tests, the README example and tries on one machine. It keeps one plain-text corpus in memory,
 * addressed by character offsets from 0, and answers the line protocol over TCP on loopback:
 * `@count Q`, `@gcl[n] Q` and `@get s e`, where Q is made of quoted phrases or bare words (a
 * trailing * makes the last token a prefix), ( ), A ^ B, A < B and [n]. Every answer is computed
 * from the corpus.
 */
package org.talvania.wumpus.standin

import java.io.{ BufferedReader, IOException, InputStreamReader, OutputStreamWriter }
import java.net.{ InetAddress, ServerSocket, Socket }
import java.nio.charset.StandardCharsets.ISO_8859_1
import java.nio.file.{ Files, Paths }

import scala.util.matching.Regex

class SearchServerStandIn(corpus: String, port: Int = 0) {
  type Extents = Seq[(Int, Int)]

  val Word: Regex = """[\p{L}\p{N}]+""".r
  val Count: Regex = """@count\s+(.*)""".r
  val Gcl: Regex = """@gcl\[(\d+)\]\s+(.*)""".r
  val Get: Regex = """@get\s+(\d+)\s+(\d+)""".r

  /** Each token of the corpus: its first and last offset, and its text in lower case. */
  val tokens: IndexedSeq[(Int, Int, String)] =
    Word.findAllMatchIn(corpus).map(m => (m.start, m.end - 1, m.matched.toLowerCase)).toIndexedSeq

  private val server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress)
  private val clients = java.util.concurrent.ConcurrentHashMap.newKeySet[Socket]()
  /** The connections that have sent at least one request. */
  val askedBy = java.util.concurrent.ConcurrentHashMap.newKeySet[Socket]()

  val acceptor = new Thread(() =>
    try {
      while (true) {
        val socket = server.accept()
        clients.add(socket)
        new Thread(() => serve(socket)).start()
      }
    } catch { case _: IOException => } // stop() closed the server socket
  )
  acceptor.setDaemon(true)
  acceptor.start()

  def boundPort: Int = server.getLocalPort

  /** Stops listening and drops every open connection. */
  def stop(): Unit = {
    server.close()
    clients.forEach(_.close())
  }

  private def serve(socket: Socket): Unit = try {
    val in = new BufferedReader(new InputStreamReader(socket.getInputStream, ISO_8859_1))
    val out = new OutputStreamWriter(socket.getOutputStream, ISO_8859_1)
    out.write("@0-Welcome. (0 ms)\n")
    out.flush()
    Iterator.continually(in.readLine()).takeWhile(_ != null).foreach { line =>
      askedBy.add(socket)
      out.write(answer(line.trim))
      out.flush()
    }
  } catch { case _: IOException => } finally socket.close()

  /** @return the whole reply to one request line: the payload lines, then the status line */
  def answer(line: String): String = {
    val payload = try {
      line match {
        case Count(query) => Some(Seq(parse(query).size.toString))
        case Gcl(n, query) => Some(parse(query).take(n.toInt).map { case (s, e) => s"$s $e" })
        case Get(s, e) => Some(corpus.slice(s.toInt, e.toInt + 1).linesIterator.toSeq)
        case _ => None
      }
    } catch { case _: IllegalArgumentException => return "@1-Syntax error. (0 ms)\n" }
    payload.fold("@1-Invalid command. (0 ms)\n")(_.map(_ + "\n").mkString + "@0-Ok. (0 ms)\n")
  }

  /** @return the extents of a query, in corpus order; IllegalArgumentException if malformed */
  def parse(query: String): Extents = {
    val parser = new Parser(query)
    val result = parser.containment()
    if (parser.peek != 0) parser.fail()
    result.getOrElse(parser.fail())
  }

  /** Recursive descent over one query. An operand is either extents (Right) or, after `<`, a
    * width [n] (Left). `^` binds tighter than `<`.
    */
  class Parser(query: String) {
    var pos = 0

    def fail(): Nothing = throw new IllegalArgumentException(s"Syntax error at $pos in $query")

    def peek: Char = {
      while (pos < query.length && query(pos).isWhitespace) pos += 1
      if (pos < query.length) query(pos) else 0
    }

    def extents(operand: Either[Int, Extents]): Extents = operand.getOrElse(fail())

    def containment(): Either[Int, Extents] = {
      var result = both()
      while (peek == '<') {
        pos += 1
        val inner = extents(result)
        result = Right(both() match {
          case Left(width) => inner.filter { case (s, e) => e - s + 1 <= width }
          case Right(outer) => inner.filter { case (s, e) => outer.exists(o => o._1 <= s && e <= o._2) }
        })
      }
      result
    }

    /** The shortest extents that hold an extent of each side; none contains another. */
    def both(): Either[Int, Extents] = {
      var result = primary()
      while (peek == '^') {
        pos += 1
        val left = extents(result)
        val right = extents(primary())
        val candidates = (for (a <- left; b <- right) yield (a._1.min(b._1), a._2.max(b._2))).distinct
        result = Right(candidates.filterNot { c =>
          candidates.exists(d => d != c && c._1 <= d._1 && d._2 <= c._2)
        }.sorted)
      }
      result
    }

    def primary(): Either[Int, Extents] = peek match {
      case '"' =>
        val end = query.indexOf('"', pos + 1)
        if (end < 0) fail()
        val text = query.substring(pos + 1, end)
        pos = end + 1
        Right(phrase(text))
      case '(' =>
        pos += 1
        val result = containment()
        if (peek != ')') fail()
        pos += 1
        result
      case '[' =>
        val end = query.indexOf(']', pos)
        if (end < 0) fail()
        val width = query.substring(pos + 1, end).trim
        if (!width.matches("\\d+")) fail()
        pos = end + 1
        Left(width.toInt)
      case c if Character.isLetterOrDigit(c) =>
        val start = pos
        while (pos < query.length && (Character.isLetterOrDigit(query(pos)) || query(pos) == '*')) pos += 1
        Right(phrase(query.substring(start, pos)))
      case _ => fail()
    }

    /** Tokens in sequence, matched without regard to case; a trailing * makes the last a prefix. */
    def phrase(text: String): Extents = {
      val words = Word.findAllIn(text).map(_.toLowerCase).toIndexedSeq
      if (words.isEmpty) fail()
      val prefix = text.trim.endsWith("*")
      def matches(token: String, j: Int) =
        if (prefix && j == words.size - 1) token.startsWith(words(j)) else token == words(j)
      (0 to tokens.size - words.size).collect {
        case i if words.indices.forall(j => matches(tokens(i + j)._3, j)) =>
          (tokens(i)._1, tokens(i + words.size - 1)._2)
      }
    }
  }
}

object SearchServerStandIn {
  /** Arguments: the corpus file and the port to listen on. */
  def main(args: Array[String]): Unit = {
    val corpus = new String(Files.readAllBytes(Paths.get(args(0))), ISO_8859_1)
    val server = new SearchServerStandIn(corpus, args(1).toInt)
    println(s"Search server stand-in serving ${args(0)} on port ${server.boundPort}")
    server.acceptor.join()
  }
}
