#!/usr/bin/env bash
# Builds the plugin jar, puts it in target/neo4j/plugins and starts a Neo4j 5 Community server
# on 127.0.0.1 (HTTP 7474, Bolt 7687), auth off, from the jars Maven fetches. Ctrl-C stops it.
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
home=target/neo4j
mkdir -p $home/plugins $home/conf
cp target/forwarding-trees-1.0-SNAPSHOT.jar $home/plugins/
cat > $home/conf/neo4j.conf <<CONF
dbms.security.auth_enabled=false
server.default_listen_address=127.0.0.1
dbms.usage_report.enabled=false
CONF
exec java -cp "$(cat target/classpath.txt)" org.neo4j.server.CommunityEntryPoint --home-dir=$home --config-dir=$home/conf
