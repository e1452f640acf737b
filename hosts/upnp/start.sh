#!/usr/bin/env bash
# Two network namespaces joined by a veth pair, so that no UPnP traffic reaches a real network:
#   vel-igd: the gateway (miniupnpd on 10.77.0.1, WAN side a veth pair of its own, 100.128.0.1: miniupnpd maps
#   ports only with a public-form WAN address; this one never leaves the namespace)
#   vel-lan: the program (10.77.0.2); run it with: ip netns exec vel-lan java ... com.velronia.upnp.UpnpPortMapper
# Needs root, nftables (nft) and miniupnpd. Stop: bash hosts/upnp/start.sh stop. Run from the project's root.
set -euo pipefail
if [ "${1:-}" = stop ]; then
  [ -f /tmp/velronia-miniupnpd.pid ] && kill "$(cat /tmp/velronia-miniupnpd.pid)" 2>/dev/null || true
  ip netns del vel-lan 2>/dev/null || true; ip netns del vel-igd 2>/dev/null || true
  exit 0
fi
ip netns add vel-igd; ip netns add vel-lan
ip link add vel-lan0 type veth peer name vel-igd0
ip link set vel-lan0 netns vel-lan; ip link set vel-igd0 netns vel-igd
ip -n vel-igd link set lo up; ip -n vel-lan link set lo up
ip -n vel-igd addr add 10.77.0.1/24 dev vel-igd0; ip -n vel-igd link set vel-igd0 up
ip -n vel-igd link add vel-wan0 type veth peer name vel-wan1; ip -n vel-igd addr add 100.128.0.1/24 dev vel-wan0
ip -n vel-igd link set vel-wan1 up; ip -n vel-igd link set vel-wan0 up
ip -n vel-lan addr add 10.77.0.2/24 dev vel-lan0; ip -n vel-lan link set vel-lan0 up
ip -n vel-lan route add default via 10.77.0.1
ip netns exec vel-igd nft -f "$PWD/hosts/upnp/miniupnpd.nft"
ip netns exec vel-igd miniupnpd -f "$PWD/hosts/upnp/miniupnpd.conf" -P /tmp/velronia-miniupnpd.pid
