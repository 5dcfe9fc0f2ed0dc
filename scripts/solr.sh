#!/usr/bin/env bash
# Starts or stops the project's Solr 4.10.4: SolrCloud with its embedded ZooKeeper, on a fresh,
# writable copy of the Solr home src/main/solr (in target/solr-home).
#   Solr:      http://127.0.0.1:8983/solr/EntCaseMgmtCollection (and .../SearchMetadata)
#   ZooKeeper: 127.0.0.1:9983
# The war, jetty-runner and the logging jars are fetched with Maven into target/solr-dist.
# Usage: bash scripts/solr.sh start|stop
#        bash scripts/solr.sh test [maven options]   starts Solr, runs mvn test, stops Solr
set -eu
cd "$(dirname "$0")/.."
DIST=target/solr-dist
SOLR_HOME=target/solr-home
PID_FILE=target/solr.pid
PING=http://127.0.0.1:8983/solr/EntCaseMgmtCollection/admin/ping

case "${1:-}" in
  start)
    if curl -sf "$PING" > /dev/null 2>&1; then
      echo "Solr is already running at http://127.0.0.1:8983/solr"
      exit 0
    fi
    [ -f "$DIST/solr.war" ] || mvn -B -q dependency:copy@solr-dist
    rm -rf "$SOLR_HOME"
    cp -r src/main/solr "$SOLR_HOME"
    nohup java -Xmx1g -Dsolr.solr.home="$SOLR_HOME" -Djetty.port=8983 -Dhost=127.0.0.1 \
      -DzkRun -Dbootstrap_confdir="$SOLR_HOME/configsets/search/conf" -Dcollection.configName=search \
      -Dlog4j.configuration="file:$PWD/$SOLR_HOME/log4j.properties" \
      -cp "$DIST/*" org.eclipse.jetty.runner.Runner --port 8983 --path /solr "$DIST/solr.war" \
      > target/solr.log 2>&1 < /dev/null &
    echo $! > "$PID_FILE"
    for _ in $(seq 1 120); do
      if curl -sf "$PING" > /dev/null 2>&1 && curl -sf "${PING/EntCaseMgmtCollection/SearchMetadata}" > /dev/null 2>&1; then
        echo "Solr is listening at http://127.0.0.1:8983/solr (ZooKeeper at 127.0.0.1:9983)"
        exit 0
      fi
      sleep 1
    done
    echo "Solr did not start; see target/solr.log" >&2
    exit 1
    ;;
  stop)
    if [ -f "$PID_FILE" ]; then
      pid=$(cat "$PID_FILE")
      kill "$pid" 2> /dev/null || true
      for _ in $(seq 1 30); do kill -0 "$pid" 2> /dev/null || break; sleep 1; done
      rm -f "$PID_FILE"
      echo "Solr stopped"
    fi
    ;;
  test)
    shift
    bash "$0" start
    rc=0
    mvn -B test "$@" || rc=$?
    bash "$0" stop
    exit $rc
    ;;
  *)
    echo "usage: bash scripts/solr.sh start|stop|test" >&2
    exit 2
    ;;
esac
