package org.talvania.wumpus.client

import org.talvania.common.Logging
import org.talvania.common.cache.JsonQueryCache

import spray.json.DefaultJsonProtocol._

import com.google.inject.{ Inject, Singleton }
import com.google.inject.name.Named
import com.typesafe.config.Config

import akka.actor.{ ActorRef, ActorSystem }
import akka.pattern.{ ask, AskTimeoutException }
import akka.util.Timeout
import redis.clients.jedis.exceptions.JedisConnectionException

import scala.concurrent.Future
import scala.concurrent.duration._
import scala.language.postfixOps

/** This class represents a connection to the Wumpus server.  You should only need to construct
  * a single instance of this class; this object can (and should) be used simultaneously by
  * multiple threads.
  *
  * @constructor build a client.  Each protocol actor is told to connect as soon as the client
  *   is built.
  * @param protocolActors ActorRefs made from ProtocolFsm objects
  * @param queryTimeout queries that do not receive responses within this amount of time will
  *   receive a failed Future
  * @param normalizeWhitespace if true, convert all whitespace in retrieved ranges to a single
  *   space character.  This destroys newlines, tabs, etc.
  * @param cache cache for the results of count queries
  * @param actorSystem the ActorSystem with which to query asynchronously
  */
@Singleton
class WumpusClient @Inject() private[client] (
    @Named("wumpus.protocolActors") protocolActors: IndexedSeq[ActorRef],
    @Named("wumpus.queryTimeout") queryTimeout: Timeout,
    @Named("wumpus.normalizeWhitespace") normalizeWhitespace: Boolean,
    @Named("wumpus.cache") cache: JsonQueryCache[Long]
)(
  implicit
    actorSystem: ActorSystem
) extends Logging {
  import actorSystem.dispatcher

  // tell is fire-and-forget, so queries sent right after construction may reach an actor before
  // its connection is up.
  protocolActors.foreach(_ ! ProtocolFsm.Connect)

  /** this index keeps track of which Wumpus connection we will send the next query to (round
    * robin). It should only be used in a synchronized fashion.
    */
  private[wumpus] var nextActor: Int = 0

  val WumpusStatus = "@(\\d)-(.*?)\\s*\\(\\d+ \\w+\\)".r
  val BadSyntax = "Invalid command\\.|Syntax error\\.".r
  val IntSplitter = """(\d+)\s+(\d+)\s*""".r
  val Whitespace = """\s+""".r
  val DisallowedInStrings = """["\[\]{}]""".r

  def cleanString(string: String): String = {
    // replace each run of whitespace with a period
    val whitespaceNormalized = Whitespace.replaceAllIn(string, ".")

    // replace balanced expression syntax characters with a period
    DisallowedInStrings.replaceAllIn(whitespaceNormalized, ".")
  }

  /** Make an arbitrary query to the Wumpus server.
    *
    * @param wumpusQuery query.  If it doesn't end in a newline, one will be added for you.
    * @return the return value from the server, seq elements are separated by newline
    *   characters.  Future will fail with a SyntaxException if the query is malformed, or a
    *   WumpusException for other kinds of errors.
    */
  def query(wumpusQuery: String): Future[Seq[String]] = {
    // The protocol is line-terminated, so a query without "\n" would not be complete.
    val safeQuery = if (wumpusQuery.endsWith("\n")) wumpusQuery else wumpusQuery + '\n'

    // Figure out which actor to use, and increment the counter, in a thread-safe way
    val protocolActor = this.synchronized {
      // An empty protocolActors makes this throw synchronously from query, not as a failed Future.
      val actorToUse = protocolActors(nextActor)
      // Wraps back to 0 after the last actor. With 3 actors the sequence is 0, 1, 2, 0. The read
      // and the increment share one lock, so two threads never get the same slot from the same
      // read.
      nextActor = (nextActor + 1) % protocolActors.size
      actorToUse
    }

    val futureResponse = protocolActor.ask(ProtocolFsm.Query(safeQuery))(queryTimeout)

    val futureResult: Future[Seq[String]] = futureResponse map {
      case ProtocolFsm.Response(textLines) => {
        // The server's last line is the status line. On status 0 it is dropped with init, so
        // callers get only the payload lines. A reply whose last line doesn't match WumpusStatus
        // fails the Future with a MatchError. An empty reply makes last throw.
        textLines.last match {
          case WumpusStatus("0", message) => textLines.init
          case WumpusStatus(_, message @ BadSyntax()) => throw new SyntaxException(message)
          case WumpusStatus(_, message) =>
            throw new WumpusException("Unknown error: \"" + message + "\"")
        }
      }
      // Any other reply type fails the Future with a MatchError.
      case failure @ (ProtocolFsm.ConnectionClosed | ProtocolFsm.WriteFailed) => {
        throw new WumpusException("IO error: " + failure)
      }
    }

    // convert timeouts into failed futures
    futureResult recover {
      // Reports the query as the caller passed it, without the added newline.
      case _: AskTimeoutException =>
        throw new WumpusException(
          "Timed out waiting for response to query " + wumpusQuery
        )
    }
  }

  /** Count the number of times the query appears in the corpus.
    *
    * @param wumpusQuery a query in Wumpus query language
    * @return the number of hits
    *
    * Example, return the number of hits for "cat":
    {{{
    client.count("cat")
    }}}
    *
    * Example, return the number of hits for tok "cat" followed by tok "dog":
    {{{
    client.count("\"cat\" \"dog\"")
    }}}
    *
    * Example, return the number of hits for "dog" within 5 tokens after "cat":
    {{{
    client.count("\"dog\"<5 \"cat\"")
    }}}
    *
    * Example, return the number of hits for "dog" within 5 tokens after "cat", after
    * character offset 100:
    {{{
    client.count("\"dog\"<5 \"cat\" 100..")
    }}}
    */
  def count(wumpusQuery: String): Future[Long] = {
    // check the cache first
    val countQuery = "@count " + wumpusQuery

    // cache.get runs inside a Future so the Redis call does not block the caller. Only connection
    // failures count as a miss; any other cache exception fails the count.
    Future(cache.get(countQuery)).recover {
      case e: JedisConnectionException =>
        // Treat this as a cache miss
        logger.warn(
          s"Hit network exception when sending '$countQuery' to cache, treating as cache miss",
          e
        )
        None
    } flatMap {
      case Some(cachedCount) =>
        logger.debug(s"Found cached value '$cachedCount' for query '$countQuery'")
        Future.successful(cachedCount)
      case None =>
        logger.debug(s"Result for query '$countQuery' not found in cache")
        // Not in cache; run the query
        query(countQuery) map { value =>
          if (!value.isEmpty) {
            // Only NumberFormatException is rewrapped here. An exception from cache.put propagates
            // and fails the Future even though the count itself parsed.
            try {
              // Only the first payload line is read, for example "42" gives 42L.
              val countValue = value.head.toLong

              // Cache the value for later.
              cache.put(countQuery, countValue)

              countValue
            } catch {
              case nfe: NumberFormatException =>
                throw new WumpusException(s"Bad integer '$value' from $countQuery")
            }
          } else {
            throw new WumpusException(s"Empty response from $countQuery")
          }
        }
    }
  }

  /** Gets a list of matching passages.
    *
    * @param wumpusQuery a query in Wumpus query language
    * @param count the number of hits to return (to avoid inadvertently retrieving too much data)
    * @param context the number of characters to include on each side of the hit for context
    * @return the passages
    *
    * Example, get 5 passages where "dog" occurs within 5 tokens after "cat", including 20 characters
    * on either side for context.
    {{{
    client.get("\"dog\"<5 \"cat\"", 5, 20)
    }}}
    */
  def get(wumpusQuery: String, count: Int, context: Int = 0): Future[Seq[String]] = {
    require(context >= 0, "No negative context values allowed")
    // count is not validated here and is passed to the server as given.
    val gclQuery = s"@gcl[$count] $wumpusQuery"
    query(gclQuery) flatMap { (results: Seq[String]) =>
      val futures = results map {
        // Each @gcl line must be "start end". Any other line fails the whole get with a
        // MatchError.
        case IntSplitter(startStr, endStr) => {
          // Start is clamped at 0 but end is not. For example, hit 10..30 with context 20 gives
          // "@get 0 50".
          val start = Math.max(startStr.toLong - context, 0)
          val end = endStr.toLong + context

          val getQuery = s"@get $start $end"
          query(getQuery) map { textLines =>
            if (normalizeWhitespace) {
              // Lines are joined with spaces, trimmed, and every whitespace run becomes one space,
              // so newlines are lost.
              Whitespace.replaceAllIn(textLines.mkString(" ").trim, " ")
            } else {
              textLines.mkString("\n")
            }
          }
        }
      }

      // Keeps the order of the @gcl hits. If any single @get fails, the whole Future fails.
      Future.sequence(futures)
    }
  }

  /** Calculate the pointwise mutual information (PMI) between multiple terms.
    *
    * In short, PMI measures how many observed co-occurrences there are compared to
    * expected co-occurrences.  If it is close to 0, then the terms co-occur about as often
    * as we'd expect by random chance (so they probably have no particular relation).  If the PMI
    * is very negative (close to negative infinity), they are anti-correlated (appear in the same
    * window less often than chance).  If the PMI is very positive (close to positive infinity),
    * then the terms co-occur more often than chance.
    *
    * @param phrases a set of phrases, described below
    * @param corpusSize total number of units in corpus (units are probably characters, so
    *   default is 50 billion).  this should probably never be changed.
    * @param smoothing smoothing to apply in probability calcations.  You probably don't want to
    *   change this.
    * @param window number of characters to consider a phrase.
    *   (defaults to 10)
    * @param wildcardStem 'stem' each phrase by treating it as a wildcard query (so a phrase
    *   "horse" would match "horses", "horsey", "horsen't", etc).  This can be slow.
    *
    * Each phrase in the `phrases` argument can be:
    * - plain text ("dog")
    * - a regex pattern ("/do*[bg]e?/")
    * - a previously defined magic dictionary ("$dict").
    *
    * Suppose `phrases` is set to `Seq("horses", "dog")`.
    * Suppose `window` = 10 and `wildcardStem` = false.
    * Suppose the corpus looks like this:
    * - "The horses are near the dogwood tree."  (10 words, 42 characters)
    * - "Horses go neigh!" (3 words, 16 characters).
    * - "The dog is named Horse" (5 words, 23 characters)
    * - "The doggie goes neigh when he's hungry" (8 words, 40 characters)
    * - "There are horses, cows, dogs, squirrels......" (lots of words, 45 characters)
    * - "......and snakes in the corpus"  (5 words, 31 characters)
    *
    * The **observed** probability that these terms are within a 10-character window:
    *
    * Begin by running two queries.  For the first query, we want the number of 10-character
    * windows that contain the word "horses".  There are two occurrences of the word "horses"
    * (once in sentence 1, once in sentence 5).  Because of the size of the window, they each
    * appear in exactly 2 windows (1 beginning from the first character and 1 ending with the last
    * character).  So this query returns 4.
    *
    * For the second query, we want the number of windows containing "dog" (sentences 3, 4, and
    * 5).  Sentence 3 has two windows.  Sentence 4 has [3-8].  Sentence 5 has [1-10].  So seven
    * windows contain the word "dog".
    *
    * And here is where it gets tricky.  Questions to sanity check your understanding...
    * - why is 1 subtracted?
    * - why would a phrase with a space in it like "bridge house" ever occur?
    *
    * So 4 * 7 = 28.  N = 84  (a window could start on any of the 84 characters).
    * 28/84 = 1/3
    *
    * The **expected** probability that these co-occur.
    *
    * Query #1 gives a successes of 4. b = 84 - 10 + 1 = 75.
    * gives 4/75.
    * Same for query #2.  Success = 7.  b = 75.  7/75.
    *
    * 4/75 * 7/75 = .005
    *
    * So the PMI is log(1/3 / .005) = 1.88.
    *
    * (These are estimates.)
    */
  def pmi(
    phrases: Seq[String],
    corpusSize: Long = 50000000000L,
    smoothing: Int = 0,
    window: Int = 10,
    wildcardStem: Boolean = false
  ): Future[Double] = {
    // Guards the divisions by corpusSize + smoothing.
    require(corpusSize > 0)
    require(smoothing >= 0)

    /** Convert search terms into queries; escape and wildcard if desired */
    val queryTerms = phrases map { phrase =>
      val trimmed = phrase.trim
      if (trimmed.isEmpty) {
        throw new WumpusException(s"Empty / whitespace-only phrase in PMI list $phrases")
      }
      // Makes the phrase a single quotable token. For example, "ice  cream" gives "ice.cream" and
      // "a[b]" gives "a.b.".
      val baseTerm = cleanString(trimmed)

      // build the basic term to count
      if (wildcardStem) baseTerm + "*" else baseTerm
    }

    // Calculate the probability of each individual term
    val probabilitiesFuture = Future.sequence {
      queryTerms map { quotedTerm =>
        // Each term is counted as a quoted phrase, and the result is cached under "@count" plus
        // this text.
        val futureOccurrences = count(s""" ("$quotedTerm")""")

        // convert queries to probabilities
        futureOccurrences map { numOccurences =>
          // phrases that don't occur have a PMI of 0; short circuit so we don't have to worry
          // about special cases
          if (numOccurences == 0) 0.0
          else {
            (numOccurences + smoothing).toDouble / (corpusSize + smoothing)
          }
        }
      }
    }

    probabilitiesFuture flatMap { probabilities: Seq[Double] =>
      // If any term has probability 0, the product is 0 and the PMI short-circuits to 0.0 below.
      val expectedProbability = probabilities.product

      if (expectedProbability == 0) Future(0.0)
      else {
        // surround each term with quotes, combine outside query
        val combinedTerms = queryTerms map { term => "\"" + term + "\"" } mkString ("^")

        val futureCombinedOccurence = count(s" (($combinedTerms)<[$window])")
        futureCombinedOccurence map { numCombinedOccurences =>
          if (numCombinedOccurences == 0) 0.0
          else {
            val observedProbability = (numCombinedOccurences + smoothing).toDouble /
              (corpusSize + smoothing)
            // This is a natural log. For example, observed 0.002 against expected 0.001 gives ln 2
            // ≈ 0.69.
            Math.log(observedProbability / expectedProbability)
          }
        }
      }
    }
  }
}

object WumpusClient {
  private[client] def buildProtocolActors(
    hostname: String,
    port: Int,
    numConnections: Int
  )(
    implicit actorSystem: ActorSystem
  ): IndexedSeq[ActorRef] = {
    // numConnections of 0 yields an empty Vector, and every later query then throws.
    Vector.fill(numConnections) {
      actorSystem.actorOf(ProtocolFsm.props(hostname, port))
    }
  }

  /** Returns an externally-usable instance of WumpusClient. */
  def instance(
    hostname: String,
    port: Int,
    numConnections: Int,
    timeoutMillis: Int,
    normalizeWhitespace: Boolean,
    redisConfig: Config
  )(implicit actorSystem: ActorSystem): WumpusClient = {
    val protocolActors = buildProtocolActors(hostname, port, numConnections)
    // timeoutMillis becomes the ask timeout for every query from this client.
    new WumpusClient(
      protocolActors,
      Timeout(timeoutMillis millis),
      normalizeWhitespace,
      JsonQueryCache.fromConfig[Long](redisConfig)
    )
  }
}
