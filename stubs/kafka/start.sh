#!/bin/sh
# Stand-in Kafka broker: starts ZooKeeper 127.0.0.1:2181 and Kafka 2.4.1 127.0.0.1:9092 in the background.
# Run from anywhere: stubs/kafka/start.sh   Stop: stubs/kafka/start.sh stop   (broker first, then ZooKeeper)
# Produce lines (one message per input line; topics are auto-created):
#   java -cp "$(cat /tmp/kafka-stub/cp.txt)" kafka.tools.ConsoleProducer --broker-list 127.0.0.1:9092 --topic test
# Read them back:
#   java -cp "$(cat /tmp/kafka-stub/cp.txt)" kafka.tools.ConsoleConsumer --bootstrap-server 127.0.0.1:9092 --topic test --from-beginning
set -e
DIR=/tmp/kafka-stub
if [ "$1" = stop ]; then
  ZK=$(sed -n 1p "$DIR/pids"); KAFKA=$(sed -n 2p "$DIR/pids")
  kill "$KAFKA" 2>/dev/null || true
  while kill -0 "$KAFKA" 2>/dev/null; do sleep 1; done
  kill "$ZK" 2>/dev/null || true
  exit 0
fi
rm -rf "$DIR"
mkdir -p "$DIR"
mvn -q -B -f "$(dirname "$0")/pom.xml" dependency:build-classpath -Dmdep.outputFile="$DIR/cp.txt" > /dev/null
CP="$DIR:$(cat "$DIR/cp.txt")"

cat > "$DIR/log4j.properties" <<EOF
log4j.rootLogger=INFO, stdout
log4j.appender.stdout=org.apache.log4j.ConsoleAppender
log4j.appender.stdout.layout=org.apache.log4j.PatternLayout
log4j.appender.stdout.layout.ConversionPattern=[%d] %p %m (%c)%n
EOF
cat > "$DIR/zk.properties" <<EOF
dataDir=$DIR/zookeeper
clientPort=2181
clientPortAddress=127.0.0.1
admin.enableServer=false
maxClientCnxns=0
EOF
cat > "$DIR/server.properties" <<EOF
broker.id=0
listeners=PLAINTEXT://127.0.0.1:9092
log.dirs=$DIR/kafka-logs
zookeeper.connect=127.0.0.1:2181
zookeeper.connection.timeout.ms=30000
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
auto.create.topics.enable=true
num.partitions=1
group.initial.rebalance.delay.ms=0
EOF

# $1 = log file, $2 = text to wait for
wait_for() {
  i=0
  until grep -q "$2" "$1" 2>/dev/null; do
    i=$((i + 1))
    if [ $i -gt 120 ]; then echo "timed out waiting for '$2' in $1" >&2; exit 1; fi
    sleep 1
  done
}

nohup java -cp "$CP" org.apache.zookeeper.server.quorum.QuorumPeerMain "$DIR/zk.properties" > "$DIR/zk.log" 2>&1 &
echo $! > "$DIR/pids"
wait_for "$DIR/zk.log" "binding to port"

nohup java -cp "$CP" kafka.Kafka "$DIR/server.properties" > "$DIR/kafka.log" 2>&1 &
echo $! >> "$DIR/pids"
wait_for "$DIR/kafka.log" "started (kafka.server.KafkaServer)"
echo "Kafka on 127.0.0.1:9092, ZooKeeper on 127.0.0.1:2181; logs in $DIR; pids: $(cat "$DIR/pids" | tr '\n' ' ')"
