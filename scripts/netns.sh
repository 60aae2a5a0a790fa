#!/usr/bin/env bash
# Makes (up) or removes (down) two network namespaces joined by a veth link: cm-app, where the
# module runs (10.201.0.1/24), and cm-dev, where the device stand-in runs (10.201.0.2/24). The
# discovery broadcast then stays on that link and never reaches this machine's own interfaces.
case "$1" in
up)
  ip netns list | grep -qw cm-app && exit 0
  set -e
  ip netns add cm-app
  ip netns add cm-dev
  ip link add cm-veth-app netns cm-app type veth peer name cm-veth-dev netns cm-dev
  ip -n cm-app addr add 10.201.0.1/24 broadcast + dev cm-veth-app
  ip -n cm-dev addr add 10.201.0.2/24 broadcast + dev cm-veth-dev
  for ns in cm-app cm-dev; do ip -n $ns link set lo up; done
  ip -n cm-app link set cm-veth-app up
  ip -n cm-dev link set cm-veth-dev up ;;
down)
  ip netns del cm-app 2>/dev/null
  ip netns del cm-dev 2>/dev/null ;;
*) echo "usage: $0 up|down"; exit 2 ;;
esac
exit 0
