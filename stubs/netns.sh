#!/bin/bash
# Makes two network namespaces, ipdoor1 and ipdoor2, joined by a veth pair whose ends are both
# named eth0 (the app looks up eth0), with private addresses 10.77.0.1 and 10.77.0.2 and a
# multicast route: two devices on one machine. The two share one hosts file, the LAN's name
# service, where the start registers each device's name. 'stubs/netns.sh down' removes them.
set -e
if [ "$1" = down ]; then
  ip netns del ipdoor1 2>/dev/null || true
  ip netns del ipdoor2 2>/dev/null || true
  rm -rf /etc/netns/ipdoor1 /etc/netns/ipdoor2
  exit 0
fi
mkdir -p /etc/netns/ipdoor1 /etc/netns/ipdoor2
printf '127.0.0.1 localhost\n' > /etc/netns/ipdoor1/hosts
ln -f /etc/netns/ipdoor1/hosts /etc/netns/ipdoor2/hosts
ip netns add ipdoor1
ip netns add ipdoor2
ip link add ipdoor-a type veth peer name ipdoor-b
ip link set ipdoor-a netns ipdoor1
ip link set ipdoor-b netns ipdoor2
for n in 1 2; do
  end=$([ $n = 1 ] && echo ipdoor-a || echo ipdoor-b)
  ip -n ipdoor$n link set "$end" name eth0
  ip -n ipdoor$n addr add 10.77.0.$n/24 dev eth0
  ip -n ipdoor$n link set eth0 up
  ip -n ipdoor$n link set lo up
  ip -n ipdoor$n route add 224.0.0.0/4 dev eth0
done
